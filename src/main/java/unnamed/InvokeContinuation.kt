/*
 * Implements a two-argument suspend lambda over a HandlerNode and a Flow, where kind picks the
 * work: consume, collect through a HandlerNodeCollector, or process. invoke builds a fresh copy
 * bound to the given continuation through create, then runs that copy's invokeSuspend. The
 * CoroutineScope argument is not kept. Each copy carries over handler, input and kind, and the
 * invoked flag makes a resumed copy only rethrow a failure or return Unit.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

class InvokeContinuation(
    val handler: HandlerNode,
    val input: Flow<Any?>,
    completion: Continuation<Any?>?,
    val kind: Byte,
) : SuspendLambdaBase(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * False on a fresh copy, and set to true just before the first suspending call, so a later
     * resume skips the work.
     */
    var invoked: Boolean = false

    /**
     * Takes input first and fixes kind at 3, the collecting path.
     */
    constructor(input: Flow<Any?>, handler: HandlerNode, completion: Continuation<Any?>?) : this(handler, input, completion, 3)

    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        // p1 is passed to create as its value, and create ignores it.
        return (create(p2, p1) as InvokeContinuation).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<*>, value: Any?): Continuation<*> {
        // Kinds 0 to 3 are copied as they are, and any other kind becomes 4. invokeSuspend sends 4
        // down the process path, like 0 and 1.
        @Suppress("UNCHECKED_CAST")
        return when (kind.toInt()) {
            0 -> InvokeContinuation(handler, input, completion as Continuation<Any?>, 0)
            1 -> InvokeContinuation(handler, input, completion as Continuation<Any?>, 1)
            2 -> InvokeContinuation(handler, input, completion as Continuation<Any?>, 2)
            3 -> InvokeContinuation(
                input,
                handler,
                completion as Continuation<Any?>
            )

            else -> InvokeContinuation(handler, input, completion as Continuation<Any?>, 4)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        if (invoked) {
            // On resume, result carries the outcome of consume, collect or process. A failure is
            // rethrown; otherwise the value is dropped and Unit is returned.
            ResultChecks.throwOnFailure(result)
            return Unit
        }
        ResultChecks.throwOnFailure(result)
        // invoked is set before each call so that a resume takes the path above. Kind 2 consumes,
        // 3 collects into a HandlerNodeCollector, and any other kind processes.
        return when (kind.toInt()) {
            2 -> {
                invoked = true
                // When the call finishes without suspending, its return value is discarded and
                // Unit is returned at once.
                if (handler.consume(input, this) == COROUTINE_SUSPENDED) {
                    COROUTINE_SUSPENDED
                } else {
                    Unit
                }
            }

            3 -> {
                val collector = HandlerNodeCollector(handler, 1)
                invoked = true
                if (FlowUtils.collect(input, collector, this) == COROUTINE_SUSPENDED) {
                    COROUTINE_SUSPENDED
                } else {
                    Unit
                }
            }

            else -> {
                invoked = true
                if (handler.process(input, this) == COROUTINE_SUSPENDED) {
                    COROUTINE_SUSPENDED
                } else {
                    Unit
                }
            }
        }
    }
}
