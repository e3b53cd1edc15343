package unnamed;

import kotlin.Unit;

/** kotlin.Unit under the name that ActionDispatcher and DispatchFunction use. */
public final class CoroutineUnit {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private CoroutineUnit() {
    }
}
