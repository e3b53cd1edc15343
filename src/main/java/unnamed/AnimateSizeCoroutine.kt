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

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as NestedScrollScope?
        return (create(p2 as Continuation<Any?>?, scope) as AnimateSizeCoroutine).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> {
        val coroutine = AnimateSizeCoroutine(owner, result, velocity, completion)
        coroutine.scope = receiver
        return coroutine
    }

    override fun invokeSuspend(resumeResult: Any?): Any? {
        var outcome = resumeResult
        val wasResumed = resumed
        val horizontal = Orientation.Horizontal
        val previous: Long
        val resultRef: Ref.LongRef
        val holder: SourceHolder
        val scopeHolder: SourceHolder
        if (wasResumed) {
            if (!wasResumed) {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            previous = savedValue
            resultRef = savedResult!!
            holder = savedOwner!!
            scopeHolder = scope as SourceHolder
            ResultChecks.throwOnFailure(outcome)
        } else {
            ResultChecks.throwOnFailure(outcome)
            val nestedScope = scope as NestedScrollScope?
            holder = owner
            val flingScope = FlingScrollScope(holder, nestedScope)
            val flingBehavior = holder.flingBehavior
            resultRef = result
            previous = resultRef.element
            val orientation = holder.orientation
            // Only the component along the owner's orientation is animated
            val initialVelocity = holder.applyDirection(if (orientation == horizontal) unpackFloat1(velocity) else unpackFloat2(velocity))
            // State is saved before CoroutineCalls.withContext so that a resumption can restore holder, resultRef and previous without
            // redoing this setup.
            scope = holder
            savedOwner = holder
            savedResult = resultRef
            savedValue = previous
            resumed = true
            outcome = CoroutineCalls.withContext(flingBehavior.motionDurationScale, PerformFlingBlock(initialVelocity, flingBehavior, flingScope, null), this)
            val suspended = COROUTINE_SUSPENDED
            if (outcome === suspended) {
                return suspended
            }
            scopeHolder = holder
        }
        // outcome is the number produced by the suspended call, converted here through
        // scopeHolder.applyDirection.
        val converted = scopeHolder.applyDirection((outcome as Number).toFloat())
        // The new value goes in the x of the offset when holder.orientation is Horizontal, and in
        // the second otherwise. previous is result.element as read before the call.
        resultRef.element = if (holder.orientation == horizontal) Offset(previous).copy(x = converted).packedValue else Offset(previous).copy(y = converted).packedValue
        return Unit
    }
}
