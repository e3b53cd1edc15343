/*
 * Small function objects that snapshotFlow-style calls take: one reads a State's current value,
 * and one is a suspend predicate that answers at once and never suspends.
 */
package unnamed

import androidx.compose.runtime.State
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation

// The readers and predicates that ActionCoroutine's snapshotFlow calls take.

/** The merged lambda `{ state.value }`. */
class StateReader(val state: State<Any?>?, val caseIndex: Int = 0) : Function0<Any?> {
    /**
     * The !! means a reader built with a null state throws NullPointerException when it is
     * invoked.
     */
    override fun invoke(): Any? = state!!.value
}

/** Merged suspend predicate: case 2 accepts a false value (the observed flag has settled). */
class FlowPredicate(val caseIndex: Int = 2, completion: Continuation<Any?>? = null) :
    Function2<Any?, Continuation<Any?>, Any?> {
    /**
     * Only the exact value false passes, so null and true do not; the Boolean is returned
     * directly, never COROUTINE_SUSPENDED.
     */
    override fun invoke(p1: Any?, p2: Continuation<Any?>): Any? = p1 == false
}
