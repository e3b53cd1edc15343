package unnamed

import androidx.compose.ui.MotionDurationScale
import kotlin.coroutines.CoroutineContext

/** animation-core's SuspendAnimation statics: q is the context's duration scale (1 if unset). */
object l02 {
    @JvmStatic
    fun q(context: CoroutineContext): Float = context[MotionDurationScale]?.scaleFactor ?: 1f
}
