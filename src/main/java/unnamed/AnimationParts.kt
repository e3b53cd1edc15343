/*
 * Adapters that let the animation files call Compose animation with the continuation passed by
 * hand: each suspend call is wrapped in callSuspend. AnimatedValue wraps an Animatable,
 * ElevationAnimation picks a tween spec from the interaction that starts or ends, and FrameClock
 * reads the MonotonicFrameClock of a coroutine context. FrameStep and SettleStep are
 * FloatAnimator's frame callbacks. Each FrameStep moves the animator's value toward zero along its
 * vectorized spec and hands the change to source. SettleStep hands over what is left and zeroes
 * the value, so the changes add up to the starting value.
 */
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToLong
import kotlin.coroutines.Continuation

// Compose animation (animation-core's Animatable and specs, the runtime's frame clock) as the
// animation files call it.

/** Compose's Animatable as the files call it: snapTo takes the continuation first. */
class AnimatedValue(animatable: Animatable<*, *>) {
    /**
     * The cast is erased and never fails here, so a value of the wrong type shows up only inside
     * Animatable's own calls.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmField
    val animatable = animatable as Animatable<Any?, AnimationVector>

    /** The current value as a State. */
    val valueState: State<Any?> get() = animatable.asState()

    /** The target as a State (the real Animatable keeps it in snapshot state too). */
    val targetValue: State<Any?> = object : State<Any?> {
        override val value: Any? get() = animatable.targetValue
    }
    val internalState: AnimatedValue get() = this

    fun snapTo(completion: Continuation<*>, value: Any?): Any? = callSuspend(completion) { animatable.snapTo(value) }

    companion object {
        /** animateTo$default: a null spec or velocity takes Animatable's default (the mask says which). */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun animateTo(anim: AnimatedValue, target: Any?, spec: AnimationSpec<*>?, initialVelocity: Any?, completion: Continuation<Any?>, mask: Int): Any? =
            callSuspend(completion) {
                val animatable = anim.animatable
                // With no velocity given, the animation starts from the Animatable's current
                // velocity, so motion stays continuous when one animation interrupts another.
                val velocity = initialVelocity ?: animatable.velocity
                // Without a spec, the default spec of Animatable.animateTo is used.
                if (spec == null) animatable.animateTo(target, initialVelocity = velocity) else animatable.animateTo(target, spec as AnimationSpec<Any?>, velocity)
            }
    }
}

fun Dp.Companion.areEqual(a: Float, b: Float): Boolean = Dp(a) == Dp(b)

/** Material3's elevation levels (Dp values) of a button and of a card. */
class ButtonElevation(val pressed: Float, val focused: Float, val hovered: Float)

class CardElevation(val pressed: Float, val focused: Float, val hovered: Float, val dragged: Float)

object ElevationAnimation {
    // An interaction coming in animates over 120 ms with FastOutSlowInEasing. One going out takes
    // 150 ms, or 120 ms when the hover is the one ending.
    private val incoming = TweenSpec<Dp>(durationMillis = 120, easing = FastOutSlowInEasing)
    private val outgoing = TweenSpec<Dp>(durationMillis = 150, easing = CubicBezierEasing(0.40f, 0.00f, 0.60f, 1.00f))
    private val hoverOutgoing = TweenSpec<Dp>(durationMillis = 120, easing = CubicBezierEasing(0.40f, 0.00f, 0.60f, 1.00f))

    /**
     * Material3's animateElevation: animates to target with the spec of the interaction coming in
     * (to) or going out (from); with neither it snaps.
     */
    @JvmStatic
    fun animateElevation(animated: AnimatedValue, target: Float, from: Interaction?, to: Interaction?, completion: Continuation<Any?>): Any? {
        // The incoming interaction is checked first: going from hover to press uses incoming, not
        // hoverOutgoing.
        val spec = when {
            to != null -> incoming
            from is HoverInteraction.Enter -> hoverOutgoing
            from != null -> outgoing
            else -> null
        }
        @Suppress("UNCHECKED_CAST")
        val animatable = animated.animatable as Animatable<Dp, AnimationVector1D>
        // With no spec the value is set in a single step, without animation.
        return callSuspend(completion) { if (spec != null) animatable.animateTo(Dp(target), spec) else animatable.snapTo(Dp(target)) }
    }
}

/** The frame clock of a coroutine context: withFrameNanos as the files call it. */
class FrameClock(@JvmField val clock: MonotonicFrameClock) {
    suspend fun <R> withFrame(onFrame: (Long) -> R): R = clock.withFrameNanos(onFrame)

    fun awaitFrame(onFrame: (Long) -> Any?, completion: Continuation<*>): Any? = callSuspend(completion) { withFrame(onFrame) }
}

object FrameClocks {
    @JvmStatic
    fun clockOf(context: CoroutineContext) = FrameClock(context[MonotonicFrameClock]!!)
}

/** The empty frame action of `withFrameMillis {}`. */
class FrameLambda(val variant: Byte) : (Long) -> Unit {
    override fun invoke(p1: Long) {}
}

/** withFrameMillis's frame callback: hands the frame time in milliseconds to onFrame. */
class FrameCallback(val onFrame: (Long) -> Any?, val variant: Byte) : (Long) -> Any? {
    /**
     * Frame times arrive in nanoseconds and integer division truncates them: 16_999_999 ns becomes
     * 16 ms.
     */
    override fun invoke(p1: Long): Any? = onFrame(p1 / 1_000_000)
}

// FloatAnimator (foundation's UpdatableAnimationState): its callbacks and frames.

fun interface StepListener {
    fun onStep()
}

/**
 * One frame of FloatAnimator.animateToZero: moves owner.value along the spec
 * toward 0 by the time since the last frame (scaled), and hands the change to source.
 */
class FrameStep(val owner: FloatAnimator, val scale: Float, val source: (Float) -> Unit) : (Long) -> Unit {
    override fun invoke(frameTime: Long) {
        val spec = owner.vectorizedSpec
        // The first frame after a reset takes its own time as the start. Its elapsed time is then
        // zero and the value does not jump.
        if (owner.lastFrameTime == Long.MIN_VALUE) owner.lastFrameTime = frameTime
        val current = AnimationVector1D(owner.value)
        val zero = FloatAnimator.ZERO
        // A scale of 0 jumps to the spec's full duration, so the value reaches 0 in this frame.
        // Otherwise the elapsed time is divided by scale: 32 ms elapsed at scale 2 plays 16 ms of
        // the spec.
        val playTime = if (scale == 0f) {
            spec.getDurationNanos(current, zero, owner.lastVelocity)
        } else {
            ((frameTime - owner.lastFrameTime) / scale).roundToLong()
        }
        // Each frame starts a new run of the spec from the current value toward ZERO, carrying
        // over the last velocity.
        val next = spec.getValueFromNanos(playTime, current, zero, owner.lastVelocity).value
        owner.lastVelocity = spec.getVelocityFromNanos(playTime, current, zero, owner.lastVelocity)
        owner.lastFrameTime = frameTime
        // source gets the distance moved in this frame, not the new value: a value going from 10
        // to 7 hands on 3.
        val delta = owner.value - next
        owner.value = next
        source(delta)
    }
}

/** The settle frame: hands the rest of the value to source and sets it to 0. */
class SettleStep(val owner: FloatAnimator, val source: (Float) -> Unit, val variant: Int) : (Long) -> Unit {
    override fun invoke(frameTime: Long) {
        // Hands over whatever is left, so the values handed to source add up to the starting
        // value. Then the value is zeroed.
        source(owner.value)
        owner.value = 0f
    }
}

/** Holds the Animatable that animateHeldTo animates. */
class AnimatableHolder(val animatable: Animatable<Float, AnimationVector1D>)

/** A transition driven frame by frame (Compose Transition.onFrame). */
fun interface FrameTicker {
    fun onFrame(frameTimeNanos: Long, durationScale: Float)
}
