/*
 * Tests the elevation animation in FloatAnimateLambda, with variant 0 for a button and variant 1
 * for a card. The run helper starts a Dp Animatable at from and launches the effect toward target
 * on a test frame clock. It returns the final value and the frames used, so an animation shows
 * several frames and a snap shows none.
 */
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class FloatAnimateLambdaTest {
    private val clock = TestFrameClock()

    // Runs the effect from `from` to `target`; returns the end value and the frames it took.
    private fun run(from: Float, target: Float, enabled: Boolean, variant: Int, levels: Any): Pair<Float, Int> = runBlocking(clock) {
        val anim = AnimatedValue(Animatable(Dp(from), Dp.VectorConverter))
        // Joining waits for the animation to end, so the frame count is final.
        launch(block = FloatAnimateLambda(anim, target, enabled, levels, null, null, variant.toByte())).join()
        (anim.valueState.value as Dp).value to clock.frames
    }

    @Test
    fun buttonAnimatesOutOfTheFocusedLevelAndSnapsWhenDisabled() {
        val levels = ButtonElevation(pressed = 6f, focused = 4f, hovered = 3f)
        val (value, frames) = run(4f, 1f, true, 0, levels)
        assertEquals(1f, value, 0f)
        assertEquals(true, frames > 5) // the 150 ms focus outgoing tween
        // Fresh instances give each run its own clock so frame counts don't add up. When disabled,
        // the value snaps to the target. Equal start and target needs no frames.
        assertEquals(1f to 0, FloatAnimateLambdaTest().run(5f, 1f, false, 0, levels))
        assertEquals(5f to 0, FloatAnimateLambdaTest().run(5f, 5f, true, 0, levels))
    }

    @Test
    fun cardAnimatesOutOfTheDraggedLevel() {
        // Starting at the dragged level 8 animates out of it.
        val (value, frames) = run(8f, 2f, true, 1, CardElevation(pressed = 6f, focused = 4f, hovered = 3f, dragged = 8f))
        assertEquals(2f, value, 0f)
        assertEquals(true, frames > 5)
        // No level matches: it snaps.
        assertEquals(2f to 0, FloatAnimateLambdaTest().run(7f, 2f, true, 1, CardElevation(6f, 4f, 3f, 8f)))
    }
}
