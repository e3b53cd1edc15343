package unnamed

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.util.unpackFloat1
import androidx.compose.ui.util.unpackFloat2
import kotlin.jvm.internal.Ref
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation

/**
 * One-step coroutine. It runs one call through CoroutineCalls.withContext and writes the converted result back into
 * result.element.
 */
class AnimateSizeCoroutine(
    @JvmField val owner: SourceHolder,
    @JvmField val result: Ref.LongRef,
    @JvmField val velocity: Long,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {

    @JvmField
    var savedOwner: SourceHolder? = null

    @JvmField
    var savedResult: Ref.LongRef? = null

    @JvmField
    var savedValue: Long = 0L

    @JvmField
    var resumed: Boolean = false

    @JvmField
    var scope: Any? = null

    override fun invoke(o: Any?, o1: Any?): Any? {
        val w = o as NestedScrollScope?
        return (create(o1 as Continuation<Any?>?, w) as AnimateSizeCoroutine).invokeSuspend(Unit)
    }

    override fun create(ex1: Continuation<Any?>?, n: Any?): Continuation<Any?> {
        val p = result
        val q = velocity
        val v = AnimateSizeCoroutine(owner, p, q, ex1)
        v.scope = n
        return v
    }

    override fun invokeSuspend(o: Any?): Any? {
        var outcome = o
        val m = resumed
        val jl = Orientation.Horizontal
        val l: Long
        val k: Ref.LongRef
        val j: SourceHolder
        val n: SourceHolder
        if (m) {
            if (!m) {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            l = savedValue
            k = savedResult!!
            j = savedOwner!!
            n = scope as SourceHolder
            ResultChecks.throwOnFailure(outcome)
        } else {
            ResultChecks.throwOnFailure(outcome)
            val n1 = scope as NestedScrollScope?
            j = owner
            val u = FlingScrollScope(j, n1)
            val c = j.flingBehavior
            k = result
            l = k.element
            val d = j.orientation
            val q = velocity
            // Only the component along the owner's orientation is animated
            val e = j.applyDirection(if (d == jl) unpackFloat1(q) else unpackFloat2(q))
            // State is saved before CoroutineCalls.withContext so that a resumption can restore j, k and l without
            // redoing this setup.
            scope = j
            savedOwner = j
            savedResult = k
            savedValue = l
            resumed = true
            outcome = CoroutineCalls.withContext(c.motionDurationScale, PerformFlingBlock(e, c, u, null), this)
            val wx1 = COROUTINE_SUSPENDED
            if (outcome === wx1) {
                return wx1
            }
            n = j
        }
        // outcome is the number produced by the suspended call, converted here through
        // n.applyDirection.
        val e = n.applyDirection((outcome as Number).toFloat())
        // The new value goes in the x of the offset when j.orientation is Horizontal, and in
        // the second otherwise. l is result.element as read before the call.
        k.element = if (j.orientation == jl) Offset(l).copy(x = e).packedValue else Offset(l).copy(y = e).packedValue
        return Unit
    }
}
