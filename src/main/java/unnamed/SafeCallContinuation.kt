/*
 * Implements a two-argument suspend lambda over a FileStore that takes a Boolean flag, where kind
 * picks one of two paths. Kind 0 calls fetch, catches any failure and returns it as an ErrorResult
 * paired with the flag. Kind 1 reads through readScope on the storage connection and wraps the
 * result in a ValueResult. When the flag is true, kind 1 always replaces attempt with a count from
 * source.counter(), and kind 0 does so only after a failure. invoke makes a fresh copy that
 * carries the flag, and label with value let invokeSuspend resume at the right step after each
 * suspension.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class SafeCallContinuation(
    val source: FileStore,
    val attempt: Int,
    completion: Continuation<Any?>?,
    val kind: Byte,
) : SuspendLambdaBase(2, completion), Function2<Boolean, Continuation<Any?>, Any?> {
    /**
     * label records where to resume: 0 on the first run, 1 after fetch or readScope, 2 after
     * counter.current(). value holds what step 2 needs.
     */
    var label: Byte = 0
    /**
     * Set from the Boolean argument in create. It decides whether a count is read from
     * source.counter().
     */
    var flag: Boolean = false
    var value: Any? = null

    override fun invoke(p1: Boolean, p2: Continuation<Any?>): Any? {
        return (create(p2, p1) as SafeCallContinuation).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<*>, value: Any?): Continuation<*> {
        @Suppress("UNCHECKED_CAST")
        val safeCallContinuation = when (kind.toInt()) {
            0 -> SafeCallContinuation(source, attempt, completion as Continuation<Any?>, 0)
            else -> SafeCallContinuation(source, attempt, completion as Continuation<Any?>, 1)
        }
        // The cast needs a Boolean. invoke passes its Boolean p1 here, so the cast holds on that
        // path.
        safeCallContinuation.flag = (value as Boolean)
        return safeCallContinuation
    }

    override fun invokeSuspend(result: Any?): Any? {
        when (kind.toInt()) {
            0 -> {
                val flagValue = flag
                var callResult: CallResult? = null
                var failure: Throwable? = null
                when (label.toInt()) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        try {
                            // label is set before fetch so that a suspended fetch resumes into the
                            // label 1 branch carrying its result.
                            label = 1
                            val fetched = source.fetch(flagValue, this)
                            if (fetched == COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                            callResult = fetched as CallResult?
                        } catch (e: Throwable) {
                            // Whatever fetch throws is kept in failure and reported below as an
                            // ErrorResult, rather than propagating.
                            failure = e
                        }
                    }

                    1 -> {
                        try {
                            // On resume, a failure arrives inside result, so throwOnFailure sits
                            // inside the try to catch it the same way.
                            ResultChecks.throwOnFailure(result)
                            callResult = result as CallResult?
                        } catch (e: Throwable) {
                            failure = e
                        }
                    }

                    2 -> {
                        // value holds the failure stored before counter.current suspended, and
                        // result holds the count. A resumed 3 gives ErrorResult(failure, 3) paired
                        // with the flag.
                        val saved = value as Throwable
                        ResultChecks.throwOnFailure(result)
                        return Pair(ErrorResult(saved, (result as Number).toInt()), flagValue)
                    }

                    else -> {
                        // error throws IllegalStateException, so the return below is never
                        // reached.
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                if (failure != null) {
                    var count = attempt
                    // With the flag false, the count stays at attempt: attempt 2 gives
                    // ErrorResult(failure, 2).
                    if (flagValue) {
                        val counter = source.counter()
                        value = failure
                        label = 2
                        val next: Any? = counter.current(this)
                        if (next == COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        count = (next as Number).toInt()
                    }
                    callResult = ErrorResult(failure, count)
                }
                // On success callResult is whatever fetch returned, null included.
                return Pair(callResult, flagValue)
            }

            else -> {
                // Kind 1 has no try, so readScope failures propagate. The hash is 0 for a null
                // result.
                val flagValue = flag
                var count = attempt
                val loaded: Any?
                when (label.toInt()) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        // label is set before readScope so that a suspended read resumes into the
                        // label 1 branch, which takes its value from result.
                        label = 1
                        loaded = source.storageConnectionDelegate.value.readScope(ResultTransform(3, null), this)
                        if (loaded == COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }

                    1 -> {
                        ResultChecks.throwOnFailure(result)
                        loaded = result
                    }

                    2 -> {
                        val saved = value
                        ResultChecks.throwOnFailure(result)
                        // Same shape as the final ValueResult, but with the resumed count in place
                        // of attempt.
                        return ValueResult(saved?.hashCode() ?: 0, (result as Number).toInt(), saved)
                    }

                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                if (flagValue) {
                    val counter = source.counter()
                    // Kept in value because a suspension on counter.current resumes at label 2,
                    // where the local loaded no longer exists.
                    value = loaded
                    label = 2
                    val next: Any? = counter.current(this)
                    if (next == COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    count = (next as Number).toInt()
                }
                // With the flag false and loaded "x", this gives ValueResult("x".hashCode(),
                // attempt, "x").
                return ValueResult(loaded?.hashCode() ?: 0, count, loaded)
            }
        }
    }
}
