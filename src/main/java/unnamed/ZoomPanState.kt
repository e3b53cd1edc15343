/*
 * Holds the state of a zoomable, pannable view: an animatable scale, an animatable pan offset, a
 * dragging flag, and a separately stored pan offset packed into a Long.
 */
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset

/** The zoom and pan state that ProgressAnimator drives: scale, pan offset, the stored offset, dragging. */
class ZoomPanState(
    val scale: Animatable<Float, AnimationVector1D>,
    val offset: Animatable<Offset, AnimationVector2D>,
    val dragging: MutableState<Boolean> = mutableStateOf(false),
) {
    /** The packed pan offset last stored. */
    var storedOffset = 0L
        /**
         * The private setter means the stored offset changes only through setOffset.
         */
        private set

    fun setOffset(packed: Long) {
        storedOffset = packed
    }
}
