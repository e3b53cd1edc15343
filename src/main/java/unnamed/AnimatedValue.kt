package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec

typealias AnimSpec = AnimationSpec<Any?>

/** Compose's Animatable, holding the real one, in the shapes its callers use. */
class AnimatedValue(val animatable: Animatable<Any?, *>) {
    /** The target as a State (the real Animatable keeps it in snapshot state too). */
    val targetValue: ValueState = object : ValueState {
        override val value: Any? get() = animatable.targetValue
    }
    val valueState: ValueState get() = animatable.asState()
    val internalState: AnimatedValue get() = this

    companion object {
        /** animateTo$default: bit 1 of mask is a default spec, bit 2 a default initial velocity. */
        @JvmStatic
        fun animateToDefault(
            animated: AnimatedValue, target: Any?, spec: AnimSpec?, velocity: Any?, completion: Continuation<*>, mask: Int,
        ): Any? = callSuspend(completion) {
            val a = animated.animatable
            val v = if (mask and 4 != 0) a.velocity else velocity
            if (mask and 2 != 0 || spec == null) a.animateTo(target, initialVelocity = v) else a.animateTo(target, spec, v)
        }
    }
}
