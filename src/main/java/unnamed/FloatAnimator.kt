/*
 * Moves a single float value toward zero one frame at a time, using the frame clock found in the
 * calling coroutine's context. The animation spec is vectorized once, at construction. The frame
 * and settle steps are given this animator, so value, lastVelocity and lastFrameTime are state
 * shared with them. The running flag stops a second animateToZero from starting while one is
 * running. The finally block resets frame time, velocity and the flag on every exit, including
 * cancellation.
 */
package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.VectorizedAnimationSpec
import androidx.compose.ui.MotionDurationScale
import kotlin.coroutines.coroutineContext

class FloatAnimator(animationSpec: AnimationSpec<Float>) {
    var lastVelocity: AnimationVector1D
    val vectorizedSpec: VectorizedAnimationSpec<AnimationVector1D>
    var lastFrameTime: Long
    var running: Boolean = false
    var value: Float

    init {
        this.lastVelocity = ZERO
        this.vectorizedSpec = animationSpec.vectorize(Float.VectorConverter)
        this.value = 0.0f
        // Long.MIN_VALUE marks that no frame has been seen yet, and animateToZero restores it
        // after every run.
        this.lastFrameTime = Long.MIN_VALUE
    }

    suspend fun animateToZero(source: (Float) -> Unit, listener: StepListener) {
        if (running) {
            // An overlapping call is a broken precondition: error throws IllegalStateException.
            error("animateToZero called while previous animation is running")
        }
        // Without a MotionDurationScale in the context, the scale is 1.
        val scaleElement = coroutineContext[MotionDurationScale]
        val scale = scaleElement?.scaleFactor ?: 1.0f

        running = true
        try {
            while (true) {
                // A value of 0.005 leaves the loop at once and gets only the settle frame, while a
                // value of 0.5 takes frame steps until it drops below 0.01.
                if (Math.abs(value) < 0.01f) {
                    break
                }
                val step = FrameStep(this, scale, source)
                FrameClocks.clockOf(coroutineContext).withFrame(step)
                listener.onStep()
                if (scale == 0.0f) {
                    break
                }
            }
            // A nonzero value left over, whether below 0.01 or after a zero-scale stop, gets one
            // settle frame.
            if (Math.abs(value) != 0.0f) {
                val settle = SettleStep(this, source, 22)
                FrameClocks.clockOf(coroutineContext).withFrame(settle)
                listener.onStep()
            }
        } finally {
            lastFrameTime = Long.MIN_VALUE
            lastVelocity = ZERO
            running = false
        }
    }

    companion object {
        val ZERO: AnimationVector1D = AnimationVector1D(0.0f)
    }
}
