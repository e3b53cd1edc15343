/*
 * Carries Compose scrolling and flinging along one axis. SourceHolder maps packed two-axis Long
 * offsets to one signed float on its orientation and flips the sign when reverseDirection is set.
 * Its fling opens a scroll on scrollState, wraps it in a nested scroll scope and hands the
 * velocity to AnimateSizeCoroutine, reading the velocity left over from a shared LongRef.
 * FlingScrollScope converts the other way, sending a fling's pixels through the nested scope.
 * DecayFling's performFling animates a decay and scrolls by each frame's step until the content
 * stops taking it, and PerformFlingBlock runs that fling for a coroutine caller.
 */
package unnamed

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.util.packFloats
import androidx.compose.ui.util.unpackFloat1
import androidx.compose.ui.util.unpackFloat2
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// Compose foundation's scrollable (ScrollingLogic, its nested scroll connection and fling), as
// ThrottledSource and AnimateSizeCoroutine use it, on the served ScrollableState.

/** The nested-scroll connection's post-scroll and post-fling (NestedScrollConnection). */
interface SourceRead {
    fun afterScroll(kind: Int, consumed: Long, available: Long): Long

    suspend fun afterFling(consumed: Velocity, available: Velocity): Velocity
}

/**
 * ScrollingLogic: scrolls scrollState along the orientation (reversed when reverseDirection),
 * flinging with flingBehavior. locked is true while it flings.
 */
class SourceHolder(
    @JvmField val scrollState: ScrollableState,
    @JvmField val orientation: Orientation,
    @JvmField val reverseDirection: Boolean,
    @JvmField val flingBehavior: DecayFling,
) {
    /**
     * Set only while fling runs. It is reset in fling's finally, even when the fling throws or is
     * cancelled.
     */
    @JvmField
    var locked = false

    /**
     * Takes x for Horizontal and y for any other orientation. For example, packFloats(3f, -7f)
     * gives 3f horizontally and -7f vertically.
     */
    fun toAxisDelta(offset: Long): Float = if (orientation == Orientation.Horizontal) unpackFloat1(offset) else unpackFloat2(offset)

    /**
     * Inverse of toAxisDelta with the cross axis set to zero. For example, 5f on a vertical holder
     * gives packFloats(0f, 5f).
     */
    fun fromAxisDelta(delta: Float): Long = if (orientation == Orientation.Horizontal) packFloats(delta, 0f) else packFloats(0f, delta)

    /**
     * Applied once on the way in and once on the way out, so the two flips cancel and callers get
     * back their own sign.
     */
    fun applyDirection(delta: Float): Float = if (reverseDirection) -delta else delta

    /** doFlingAnimation: flings with the available velocity; returns the velocity left. */
    suspend fun fling(available: Velocity): Velocity {
        // Packs the velocity into one Long so that code inside the scroll can report the velocity
        // left through result.element.
        val velocity = packFloats(available.x, available.y)
        // A LongRef, because the value is written from inside the scroll block and read after
        // scroll returns. It starts at the full velocity, so if the body never writes it, fling
        // returns the whole velocity as unconsumed.
        val result = Ref.LongRef()
        result.element = velocity
        locked = true
        try {
            // scroll runs the block under the state's scroll lock, and isScrollInProgress stays
            // true until the block returns.
            scrollState.scroll {
                // Worked trace for a vertical, reversed holder: an offset with y = 10 becomes 10,
                // then -10 for the state. If the state consumes -4, that is flipped back to 4 and
                // returned as packFloats(0f, 4f). The second argument of the nested call is not
                // read.
                val scope = this
                // The nested scroll scope works in the screen's direction, the state in its own.
                val nested = NestedScrollScope { it, _ -> fromAxisDelta(applyDirection(scope.scrollBy(applyDirection(toAxisDelta(it))))) }
                (AnimateSizeCoroutine(this@SourceHolder, result, velocity, null) as suspend (Any?) -> Any?)(nested)
            }
        } finally {
            // Cleared in finally, so a cancelled or failed fling does not leave locked set to
            // true.
            locked = false
        }
        // Unpacks whatever the fling body last left in result.
        return Velocity(unpackFloat1(result.element), unpackFloat2(result.element))
    }
}

fun ScrollableState.isScrolling(): Boolean = isScrollInProgress

/** Scrolls by delta at once (dispatchRawDelta); returns what was consumed. */
fun ScrollableState.scrollBy(delta: Float): Float = dispatchRawDelta(delta)

/** The fling's scroll scope over the nested one, in the owner's direction. */
class FlingScrollScope(@JvmField val owner: SourceHolder, @JvmField val nested: NestedScrollScope?) : ScrollScope {
    // Mirrors the nested scope that SourceHolder builds: pixels are flipped, packed onto the
    // owner's axis and passed with kind 2. The consumed offset is then unpacked and flipped back,
    // so the caller sees it in its own sign.
    override fun scrollBy(pixels: Float): Float =
        owner.applyDirection(owner.toAxisDelta(nested!!.scrollBy(owner.fromAxisDelta(owner.applyDirection(pixels)), 2)))
}

/** DefaultFlingBehavior: a decay animation (flingDecay) run under the motionDurationScale. */
class DecayFling(
    @JvmField val flingDecay: DecayAnimationSpec<Float>,
    @JvmField val motionDurationScale: CoroutineContext = EmptyCoroutineContext,
) : FlingBehavior {
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        // A speed of magnitude 1 or less skips the animation and is returned whole as unconsumed;
        // for example, 0.8f returns 0.8f.
        if (abs(initialVelocity) <= 1f) return initialVelocity
        var velocityLeft = initialVelocity
        // Tracks the last animated position, so each frame scrolls only by the step since the
        // previous frame.
        var lastValue = 0f
        AnimationState(0f, initialVelocity).animateDecay(flingDecay) {
            // For example, values 0, 12 and 20 give steps of 12 and then 8.
            val delta = value - lastValue
            val consumed = scrollBy(delta)
            lastValue = value
            velocityLeft = velocity
            // If the scroll fell more than half a pixel short of the step, the content has stopped
            // taking it, so the decay ends and that frame's velocity is returned.
            if (abs(delta - consumed) > 0.5f) cancelAnimation()
        }
        // The velocity of the last frame, or the starting velocity if the decay ran no frame.
        return velocityLeft
    }
}

/** The performFling body run by AnimateSizeCoroutine: the velocity left after the fling. */
class PerformFlingBlock(
    @JvmField val velocity: Float,
    @JvmField val fling: DecayFling,
    @JvmField val scope: FlingScrollScope,
    completion: Continuation<Any?>?,
) : Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * Calls performFling through with(fling), because performFling is a ScrollScope extension
     * declared inside DecayFling and needs the DecayFling as dispatch receiver.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? =
        callSuspend(p2) { with(fling) { scope.performFling(velocity) } }
}
