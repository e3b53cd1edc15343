package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Animates the animatable held by [input] to [targetValue] using [animationSpec].
 */
suspend inline fun animateHeldTo(
    input: AnimatableHolder,
    targetValue: Float,
    animationSpec: AnimationSpec<Float>,
) {
    // Only the Animatable class is checked here; the erased Float type argument is not.
    @Suppress("UNCHECKED_CAST")
    val self = input.animatable as Animatable<Float, *>
    self.animateTo(targetValue, animationSpec)
}

/**
 * Hands every frame to [ticker] for as long as the scope stays active. The duration
 * scale is read once from the scope's context before the loop starts.
 */
suspend fun CoroutineScope.runFrameLoop(ticker: FrameTicker) {
    // Read once, so a scale change during the loop never reaches the ticker.
    val durationScale = SuspendAnimation.getDurationScale(coroutineContext)
    while (isActive) {
        withFrameNanos { frameTimeNanos -> ticker.onFrame(frameTimeNanos, durationScale) }
    }
}
