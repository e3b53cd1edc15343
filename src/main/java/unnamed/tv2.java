package unnamed;

import kotlin.Unit;

/** kotlin.Unit under its minified name. */
public final class tv2 {
    public static final Unit a = Unit.INSTANCE;

    private tv2() {
    }
}
