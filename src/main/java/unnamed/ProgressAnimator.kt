/*
 * Drives the scale and offset of a ZoomPanState, stopping or resetting them.
 */
package unnamed

import androidx.compose.ui.geometry.Offset

class ProgressAnimator(
    private val target: ZoomPanState,
) {
    /**
     * Snaps the scale straight to 1 with no animation.
     */
    suspend fun animateToFull() = target.scale.snapTo(1f)
    suspend fun stopScale() = target.scale.stop()
    suspend fun stopScaleAnimation() = target.scale.stop()
    suspend fun stopOffset() = target.offset.stop()
    /**
     * Clears the drag state along with both offsets.
     */
    suspend fun resetProgress() {
        target.offset.snapTo(Offset.Zero)
        target.setOffset(0L)
        target.dragging.value = false
    }
}
