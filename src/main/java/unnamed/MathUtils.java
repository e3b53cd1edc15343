package unnamed;

import androidx.compose.runtime.RecomposeScopeImplKt;

/** Compose runtime's updateChangedFlags, as the restart lambdas call it. */
public final class MathUtils {
    private MathUtils() {
    }

    public static int changedFlags(int flags) {
        return RecomposeScopeImplKt.updateChangedFlags(flags);
    }
}
