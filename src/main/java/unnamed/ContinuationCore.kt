/*
 * Runs chains of hand-written suspend frames. resumeWith calls each frame's invokeSuspend in a
 * loop and passes the outcome up to that frame's caller, without recursion. It stops as soon as a
 * frame suspends again. The first caller that is not a ContinuationCore gets the final outcome as
 * a Result.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation

/**
 * Resumes a hand-written frame: invokeSuspend gets the raw result (a value, or a failed Result)
 * and what it returns goes on to the completion, unless it suspended again.
 */
abstract class ContinuationCore(@JvmField val arity: Int, completion: Continuation<*>?) : Continuation<Any?> {
    /** The continuation that gets this frame's outcome. */
    @Suppress("UNCHECKED_CAST")
    @JvmField
    val caller: Continuation<Any?>? = completion as Continuation<Any?>?

    abstract fun invokeSuspend(result: Any?): Any?

    override val context: CoroutineContext
        get() = caller?.context ?: EmptyCoroutineContext

    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
    override fun resumeWith(result: Result<Any?>) {
        var current = this
        var param: Any? = result.value
        while (true) {
            // Throws for a frame that was built without a completion.
            val next = current.caller!!
            val outcome: Any? = try {
                current.invokeSuspend(param).also { if (it === COROUTINE_SUSPENDED) return }
            } catch (exception: Throwable) {
                // A thrown exception becomes a failure value and travels up the chain like a
                // result, so the next frame receives it as its param.
                Result.failure<Any?>(exception).value
            }
            // Looping, instead of calling next.resumeWith, keeps a deep chain of frames from
            // growing the stack.
            if (next is ContinuationCore) {
                current = next
                param = outcome
            } else {
                next.resumeWith(Result<Any?>(outcome) as Result<Any?>)
                return
            }
        }
    }
}
