/*
 * Reads the animation speed factor from a coroutine context, falling back to 1 when the context
 * holds no MotionDurationScale element.
 */
package unnamed

import androidx.compose.ui.MotionDurationScale
import kotlin.coroutines.CoroutineContext

/** animation-core's SuspendAnimation: the context's duration scale (1 if unset). */
object SuspendAnimation {
    @JvmStatic
    fun getDurationScale(context: CoroutineContext): Float = context[MotionDurationScale]?.scaleFactor ?: 1f
}
