package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlin.coroutines.Continuation

/** kotlinx flow terminals under the names in the code, with the continuation passed by hand. */
object Flows {
    /** collectLatest: a new value cancels the action still running for the one before. */
    @JvmStatic
    fun collectWith(flow: Flow<Any?>, action: CounterBlock, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { flow.collectLatest { action(it) } }

    /** FlowOps.combineInternal under the name CoroutineStep calls. */
    @JvmStatic
    fun combineInto(completion: Continuation<Any?>, collector: StreamCollector, arrayFactory: () -> Array<Any?>?, transform: TransformBlock, flows: Array<Stream>): Any? =
        FlowOps.combineInternal(completion, collector, arrayFactory, transform, flows)
}
