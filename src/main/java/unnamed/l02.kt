package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.ui.MotionDurationScale
import kotlin.coroutines.CoroutineContext

/** animation-core's SuspendAnimation statics: q is the context's duration scale (1 if unset), d animate. */
object l02 {
    @JvmStatic
    fun q(context: CoroutineContext): Float = context[MotionDurationScale]?.scaleFactor ?: 1f

    /** animation-core's animate(initial, target, velocity, spec, block). */
    suspend fun d(initial: Float, target: Float, velocity: Float, spec: AnimationSpec<Float>, block: (Float, Float) -> Unit) =
        animate(initial, target, velocity, spec, block)
}
