/*
 * Suspend lambda that emits one press interaction into a Sink and then ends. Label 0 emits
 * Release(item). Label 1 emits item through its own branch, and label 2 emits item through the
 * branch shared with label 0. The secondary constructor takes item before flow and always builds a
 * label 0 instance.
 */
package unnamed

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction.Press
import androidx.compose.foundation.interaction.PressInteraction.Release
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// label selects which of the three lambda bodies this instance runs.
class ResultCoroutine(val flow: Sink, val item: Press, continuation: Continuation<Any?>?, val label: Byte) : SuspendLambdaBase(2, continuation), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        return (create(p2, p1) as ResultCoroutine).invokeSuspend(Unit)
    }

    /**
     * Used only for label 0, so create can rebuild such an instance from item, flow and the
     * continuation alone.
     */
    constructor(
        item: Press,
        flow: Sink,
        completion: Continuation<Any?>?
    ) : this(flow, item, completion, 0)

    /**
     * The label is carried to the new instance. Any label other than 0 or 1 is rebuilt as 2, which
     * still emits item unchanged.
     */
    override fun create(continuation: Continuation<*>?, value: Any?): Continuation<*> {
        return when(label) {
            0.toByte() -> {
                ResultCoroutine(item, flow, continuation as Continuation<Any?>?)
            }
            1.toByte() -> ResultCoroutine(flow, item, continuation as Continuation<Any?>?,1)
            else -> ResultCoroutine(flow, item, continuation as Continuation<Any?>?,2)
        }
    }

    /**
     * Marks that the emit was attempted, so a later call to invokeSuspend only checks the result.
     */
    var started: Boolean = false

    override fun invokeSuspend(result: Any?): Any? {
        var suspended: Boolean = false
        val coroutineSuspended = COROUTINE_SUSPENDED
        when(label) {
            // These labels share one branch and differ only in the event built for emit.
            0.toByte(), 2.toByte() -> {
                if (started) {
                    when {
                        started -> ResultChecks.throwOnFailure(result)
                        else -> {
                            error("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                    }

                } else {
                    ResultChecks.throwOnFailure(result)

                    var edge: Interaction
                    // Label 2 emits item as it is. Label 0 wraps it in Release.
                    if (label == 2.toByte()) {
                        edge = item
                    } else {
                        edge = Release(item)
                    }

                    started = true

                    // A suspended emit makes the whole lambda return COROUTINE_SUSPENDED. The
                    // resume then only rethrows a failure and returns Unit.
                    if (flow.emit(edge, this) == coroutineSuspended) {
                        suspended = true
                    }
                }
            }

            else -> {
                // Reached by label 1, and by any label other than 0 or 2 given to the primary
                // constructor, which emit item directly.
                if (started) {
                    when {
                        started -> ResultChecks.throwOnFailure(result)
                        else -> {
                            error("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                    }
                } else {
                    ResultChecks.throwOnFailure(result)

                    started = true

                    if (flow.emit(item, this) == coroutineSuspended) {
                        suspended = true
                    }
                }
            }

        }

        // Unit after an emit that did not suspend, or after a successful resume.
        return if (suspended) coroutineSuspended else {
            Unit
        }
    }
}
