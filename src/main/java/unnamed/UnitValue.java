package unnamed;

import kotlin.Unit;

/** kotlin.Unit under the names that the files use. */
public final class UnitValue {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private UnitValue() {
    }
}
