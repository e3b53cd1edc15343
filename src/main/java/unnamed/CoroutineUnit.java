package unnamed;

import kotlin.Unit;

/** kotlin.Unit under the name that the Java files use (Kotlin files also call it UnitValue, VoidResult). */
public final class CoroutineUnit {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private CoroutineUnit() {
    }
}
