package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Intrinsics
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Two behaviours chosen by variant. Variant 0 hands the block to its dispatcher and variant 1 runs
 * it here, whenever Intrinsics.areEqual(l, f) holds. Otherwise both run LoadFallbackBlock through CoroutineCalls.withContext.
 */
class LoadWithFallbackCoroutine(
    @JvmField val dispatchContext: CoroutineContext,
    @JvmField val block: LoadBlock,
    completion: Continuation<Any?>?,
    @JvmField val variant: Byte
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {

    @JvmField
    var label: Byte = 0

    override fun invoke(o: Any?, o1: Any?): Any? {
        val j = variant
        val a = Unit
        val vx1 = o as CoroutineScope?
        val ex1 = o1 as Continuation<Any?>?
        return when (j.toInt()) {
            0 -> (create(ex1, vx1) as LoadWithFallbackCoroutine).invokeSuspend(a)
            else -> (create(ex1, vx1) as LoadWithFallbackCoroutine).invokeSuspend(a)
        }
    }

    /**
     * Copies dispatchContext, block and variant into a fresh instance bound to ex1. The scope
     * argument o is not kept.
     */
    override fun create(ex1: Continuation<Any?>?, o: Any?): Continuation<Any?> {
        return when (variant.toInt()) {
            0 -> {
                val m = block
                LoadWithFallbackCoroutine(dispatchContext, m, ex1, 0.toByte())
            }
            else -> {
                val m = block
                LoadWithFallbackCoroutine(dispatchContext, m, ex1, 1.toByte())
            }
        }
    }

    override fun invokeSuspend(o: Any?): Any? {
        val j = variant
        var a: Any? = Unit
        val f = EmptyCoroutineContext
        val wx1 = COROUTINE_SUSPENDED
        val l = dispatchContext
        val m = block
        when (j.toInt()) {
            0 -> {
                val k = label.toInt()
                // Labels 1 and 2 mean a suspended step has finished, so only its result is
                // checked. Any other label is a resume with no start.
                if (k != 0) {
                    if (k != 1 && k != 2) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        a = null
                    } else {
                        ResultChecks.throwOnFailure(o)
                    }
                } else {
                    ResultChecks.throwOnFailure(o)
                    // Without a caller context the work runs on the block's own dispatcher
                    if (Intrinsics.areEqual(l, f)) {
                        // The label is set before the call, so resuming after a suspension lands
                        // in the label 1 branch.
                        label = 1
                        val o1 = FlowUtils.collect(m.dispatcher!!, SuspendTask(22.toByte(), null, m), this)
                        // Returns Unit unless the call suspended. If it did, COROUTINE_SUSPENDED
                        // is returned below.
                        if ((if (o1 !== wx1) a else o1) !== wx1) {
                            return a
                        }
                    } else {
                        val u = LoadFallbackBlock(m, null, 0.toByte())
                        label = 2
                        if (CoroutineCalls.withContext(l, u, this) !== wx1) {
                            return a
                        }
                    }
                    a = wx1
                }
                return a
            }
            else -> {
                val k = label.toInt()
                if (k != 0) {
                    if (k != 1 && k != 2) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        a = null
                    } else {
                        ResultChecks.throwOnFailure(o)
                    }
                } else {
                    ResultChecks.throwOnFailure(o)
                    if (Intrinsics.areEqual(l, f)) {
                        label = 1
                        if (m.run(this) !== wx1) {
                            return a
                        }
                    } else {
                        val u = LoadFallbackBlock(m, null, 1.toByte())
                        label = 2
                        if (CoroutineCalls.withContext(l, u, this) !== wx1) {
                            return a
                        }
                    }
                    a = wx1
                }
                return a
            }
        }
    }
}
