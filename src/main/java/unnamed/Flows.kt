package unnamed

import kotlinx.coroutines.flow.combineTransform

/** kotlinx combineInternal (combineTransform), the continuation first. */
object Flows {
    @JvmStatic
    fun combineInto(
        completion: Continuation<Any?>, collector: Block, arrayFactory: () -> Array<Any?>?,
        transform: TransformBlock, flows: Array<Step>,
    ): Any? = callSuspend(completion) {
        combineTransform(flows.map { it.asFlow() }) { values: Array<Any?> -> transform(this, values) }.collect { collector.emit(it) }
    }
}
