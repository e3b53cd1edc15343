package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** kotlinx flow operators under the names in the code. */
object FlowOps {
    @JvmStatic
    fun drop(flow: Flow<Any?>, count: Int): Step = flow.drop(count).asStep()

    /** kotlinx `first(predicate)` with a compiled suspend predicate and the continuation by hand. */
    fun first(flow: Flow<Any?>, predicate: Function2<Any?, Continuation<Any?>, Any?>, completion: Continuation<*>): Any? =
        callSuspend(completion) {
            flow.first { suspendCoroutineUninterceptedOrReturn<Any?> { c -> predicate.invoke(it, c) } as Boolean }
        }
}
