/*
 * Moves the animatable to amount unless the search state is true: kinds 0 and 1 animate with a
 * spring, and every other kind snaps at once.
 */
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.State

class ScrollAnimator(
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val amount: Float,
    private val states: State<Boolean>,
    private val kind: Byte,
) {
    suspend fun animate() {
        // Read once, so a later change to the search state does not stop an animation already
        // started.
        val isSearching = states.value
        if (!isSearching) {
            // For example, kind 2 skips the spring and jumps straight to amount.
            when (kind.toInt()) {
                0, 1 -> {
                    val target = spring<Float>(stiffness = 1500f)
                    animatable.animateTo(amount, target)
                }
                else -> animatable.snapTo(amount)
            }
        }
    }
}
