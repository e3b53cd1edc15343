/*
 * Exposes kotlinx.coroutines flow operators and terminal calls to callers that pass the
 * continuation themselves instead of calling suspend functions. Each terminal wraps the library
 * call in callSuspend with the given completion. What it returns goes straight back to that
 * caller. Operators such as drop return a Stream built on the library flow. Streams and collectors
 * are converted at the boundary with asFlow, asStream and asCollector, so library code only ever
 * sees Flow and FlowCollector.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.internal.combineInternal
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation

/** kotlinx flow operators and terminals, called with the continuation by hand. */
object FlowOps {
    /**
     * drop is a plain operator: it builds its Stream at once and takes no continuation, since
     * nothing is collected until the Stream is.
     */
    @JvmStatic
    fun drop(flow: Flow<Any?>, count: Int): Stream = flow.drop(count).asStream()

    /** kotlinx first() with the continuation by hand. */
    @JvmStatic
    fun first(flow: Flow<Any?>, completion: Continuation<Any?>): Any? = callSuspend(completion) { flow.first() }

    /** kotlinx `first(predicate)` with a compiled suspend predicate and the continuation by hand. */
    fun first(flow: Flow<Any?>, predicate: Function2<Any?, Continuation<Any?>, Any?>, completion: Continuation<*>): Any? =
        callSuspend(completion) {
            // The predicate is handed the current continuation directly; if it suspends, the
            // search pauses until the predicate resumes it, and the Boolean it yields decides
            // whether this value ends the search.
            flow.first { suspendCoroutineUninterceptedOrReturn<Any?> { continuation -> predicate.invoke(it, continuation) } as Boolean }
        }

    @JvmStatic
    fun emitAll(collector: StreamCollector, flow: Stream, completion: Continuation<Any?>): Any? = flow.collect(collector, completion)

    /** kotlinx combineInternal(collector, flows, factory, transform), continuation first. */
    @JvmStatic
    fun combineInternal(
        completion: Continuation<Any?>, collector: StreamCollector, arrayFactory: Function0<Array<Any?>?>,
        transform: Function3<FlowCollector<Any?>, Array<Any?>, Continuation<Any?>, Any?>, flows: Array<Stream>,
    ): Any? = callSuspend(completion) {
        // Each Stream is wrapped as a Flow in the same order, so slot i of the values array the
        // transform receives always belongs to flows[i].
        collector.asCollector().combineInternal(
            Array(flows.size) { flows[it].asFlow() }, arrayFactory,
            transform as suspend FlowCollector<Any?>.(Array<Any?>) -> Unit,
        )
    }

    /** kotlinx collectLatest: a new value cancels the action still running for the one before. */
    @JvmStatic
    fun collectLatest(flow: Flow<Any?>, action: CounterBlock, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { flow.collectLatest { action(it) } }
}
