package unnamed;

import androidx.compose.runtime.RecomposeScopeImplKt;

/** Compose runtime's updateChangedFlags, as the restart lambdas call it; isNearZero for a velocity. */
public final class MathUtils {
    private MathUtils() {
    }

    public static int changedFlags(int flags) {
        return RecomposeScopeImplKt.updateChangedFlags(flags);
    }

    public static boolean isNearZero(float value) {
        return Math.abs(value) < 1e-5f;
    }
}
