/*
 * Collects the stream tasks[index] and forwards what it yields into the completion channel through
 * an IndexedSendCollector tagged with index. The AtomicInteger remaining counts collectors still
 * running. Each run decrements it once when collection ends, whether collection finishes at once,
 * finishes after a resume, or throws. The run whose decrement reaches zero closes the channel.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel

class CountdownCoroutine(
    val tasks: Array<Stream>,
    val index: Int,
    val remaining: AtomicInteger,
    val completion: SendChannel<Any?>,
    continuation: Continuation<Any?>?
) : SuspendLambdaBase(2, continuation), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        // Runs a fresh copy bound to the caller's continuation, so this instance's state is not
        // reused.
        return (create(p2, p1) as CountdownCoroutine).invokeSuspend(Unit)
    }

    override fun create(continuation: Continuation<*>?, value: Any?): Continuation<*> =
        CountdownCoroutine(tasks, index, remaining, completion, continuation as Continuation<Any?>?)

    /**
     * Set just before collect, so a later call to invokeSuspend is treated as the resume after a
     * suspended collect.
     */
    var started: Boolean = false
    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (started) {
            false -> {
                ResultChecks.throwOnFailure(result)
                try {
                    val collector = IndexedSendCollector(completion, index, 0)
                    started = true
                    if (tasks[index].collect(collector, this) == suspended) {
                        return suspended
                    }
                } catch (t: Throwable) {
                    // The counter is decremented even on failure, so the channel still closes when
                    // the last task ends. For example, if remaining is 2 and this task throws
                    // while the other has finished, 2 becomes 1, not 0; if remaining is 1, it
                    // reaches 0 and the channel closes.
                    if (remaining.decrementAndGet() == 0) {
                        completion.close(null)
                    }
                    throw t
                }
                // Collection finished without suspending, so the count-down happens on this first
                // call.
                if (remaining.decrementAndGet() == 0) {
                    completion.close(null)
                }
            }

            else -> {
                if (!started) {
                    error("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                try {
                    ResultChecks.throwOnFailure(result)
                } catch (t: Throwable) {
                    if (remaining.decrementAndGet() == 0) {
                        completion.close(null)
                    }
                    throw t
                }
                if (remaining.decrementAndGet() == 0) {
                    completion.close(null)
                }
            }
        }

        return Unit
    }
}
