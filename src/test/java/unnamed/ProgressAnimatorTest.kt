/*
 * Tests ProgressAnimator against a ZoomPanState whose scale starts at 3f, offset at (5, 6) and
 * dragging at true. The stop tests start a 1000 ms animation under TestFrameClock and let it
 * advance a few frames. They then call a stop method and require that the animation is no longer
 * running, that its job ended cancelled, and that the value lies between start and target.
 */
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class ProgressAnimatorTest {
    /**
     * JUnit creates a fresh instance for each test, so every test starts from these values.
     */
    private val state = ZoomPanState(Animatable(3f), Animatable(Offset(5f, 6f), Offset.VectorConverter), mutableStateOf(true))
    private val animator = ProgressAnimator(state)

    @Test
    fun animateToFullSnapsTheScaleToOne() = runBlocking {
        animator.animateToFull()
        assertEquals(1f, state.scale.value, 0f)
    }

    // Starts an animation, lets it run two frames, calls stop; the animation must end where it is.
    private fun stops(animatable: Animatable<*, *>, start: suspend () -> Unit, stop: suspend () -> Unit) = runBlocking(TestFrameClock()) {
        val job = launch { start() }
        // Six yields give the animation time to advance a few frames before the stop.
        repeat(6) { yield() }
        stop()
        job.join()
        assertEquals(false, animatable.isRunning)
        // Stopping interrupts animateTo, so the launching job ends cancelled rather than
        // completed.
        assertEquals(job.isCancelled, true)
    }

    @Test
    fun scaleStopsStopTheScale() {
        stops(state.scale, { state.scale.animateTo(10f, tween(1000)) }) { animator.stopScale() }
        val at = state.scale.value
        // The scale halted partway between its start of 3 and the target of 10.
        assertEquals(true, at > 3f && at < 10f)
        // The second run starts where the first stopped and heads toward 0, so stopping it leaves
        // the scale below at.
        stops(state.scale, { state.scale.animateTo(0f, tween(1000)) }) { animator.stopScaleAnimation() }
        assertEquals(true, state.scale.value < at)
    }

    @Test
    fun stopOffsetStopsTheOffset() {
        stops(state.offset, { state.offset.animateTo(Offset(100f, 100f), tween(1000)) }) { animator.stopOffset() }
        // x stopped strictly between its start of 5 and the target of 100.
        assertEquals(true, state.offset.value.x in 5.01f..99f)
    }

    @Test
    fun resetProgressZeroesOffsetStoredOffsetAndDragging() = runBlocking {
        // Gives the state a nonzero stored offset that resetProgress must clear.
        state.setOffset(42L)
        animator.resetProgress()
        assertEquals(Offset.Zero, state.offset.value)
        assertEquals(0L, state.storedOffset)
        assertEquals(false, state.dragging.value)
    }
}
