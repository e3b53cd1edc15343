/*
 * Runs a LoadBlock in one of two ways, chosen by the variant byte. With an EmptyCoroutineContext,
 * variant 0 collects the block on the block's own dispatcher and variant 1 calls block.run
 * directly. With any other context, both run a LoadFallbackBlock, tagged with the same variant,
 * inside CoroutineCalls.withContext. The result is Unit, or COROUTINE_SUSPENDED while the chosen
 * call is pending.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Two behaviours chosen by variant. Variant 0 hands the block to its dispatcher and variant 1 runs
 * it here, whenever dispatchContext is EmptyCoroutineContext. Otherwise both run LoadFallbackBlock through CoroutineCalls.withContext.
 */
class LoadWithFallbackCoroutine(
    @JvmField val dispatchContext: CoroutineContext,
    @JvmField val block: LoadBlock,
    completion: Continuation<Any?>?,
    @JvmField val variant: Byte
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * 0 means not started, 1 means the empty-context path is pending, and 2 means the withContext
     * path is pending.
     */
    @JvmField
    var label: Byte = 0

    /**
     * Both variants create a fresh instance bound to completion and start it with Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope?
        val completion = p2 as Continuation<Any?>?
        return when (variant.toInt()) {
            0 -> (create(completion, scope) as LoadWithFallbackCoroutine).invokeSuspend(Unit)
            else -> (create(completion, scope) as LoadWithFallbackCoroutine).invokeSuspend(Unit)
        }
    }

    /**
     * Copies dispatchContext, block and variant into a fresh instance bound to completion. The
     * scope argument is not kept.
     */
    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> {
        return when (variant.toInt()) {
            0 -> {
                LoadWithFallbackCoroutine(dispatchContext, block, completion, 0.toByte())
            }
            else -> {
                LoadWithFallbackCoroutine(dispatchContext, block, completion, 1.toByte())
            }
        }
    }

    /**
     * On a resume with label 1 or 2, any failure from the nested call is rethrown, and otherwise
     * Unit is returned.
     */
    override fun invokeSuspend(result: Any?): Any? {
        var returnValue: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        when (variant.toInt()) {
            0 -> {
                val step = label.toInt()
                if (step != 0) {
                    if (step != 1 && step != 2) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        returnValue = null
                    } else {
                        ResultChecks.throwOnFailure(result)
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    // Without a caller context the work runs on the block's own dispatcher
                    if (dispatchContext == EmptyCoroutineContext) {
                        label = 1
                        // block.dispatcher must be non-null on this path. The block is wrapped in
                        // a SuspendTask and collected there.
                        val collected = FlowUtils.collect(block.dispatcher!!, SuspendTask(22.toByte(), null, block), this)
                        // Returns Unit unless the call suspended. If it did, COROUTINE_SUSPENDED
                        // is returned below.
                        if ((if (collected !== suspended) returnValue else collected) !== suspended) {
                            return returnValue
                        }
                    } else {
                        // The fallback carries variant 0, so it matches the behaviour of this
                        // branch.
                        val fallback = LoadFallbackBlock(block, null, 0.toByte())
                        label = 2
                        if (CoroutineCalls.withContext(dispatchContext, fallback, this) !== suspended) {
                            return returnValue
                        }
                    }
                    returnValue = suspended
                }
                return returnValue
            }
            else -> {
                val step = label.toInt()
                if (step != 0) {
                    if (step != 1 && step != 2) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        returnValue = null
                    } else {
                        ResultChecks.throwOnFailure(result)
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    if (dispatchContext == EmptyCoroutineContext) {
                        label = 1
                        // Variant 1 runs the block on the current coroutine instead of handing it
                        // to the dispatcher.
                        if (block.run(this) !== suspended) {
                            return returnValue
                        }
                    } else {
                        // The fallback carries variant 1, so it matches the behaviour of this
                        // branch.
                        val fallback = LoadFallbackBlock(block, null, 1.toByte())
                        label = 2
                        if (CoroutineCalls.withContext(dispatchContext, fallback, this) !== suspended) {
                            return returnValue
                        }
                    }
                    returnValue = suspended
                }
                return returnValue
            }
        }
    }
}
