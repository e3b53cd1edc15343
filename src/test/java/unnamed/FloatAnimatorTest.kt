/*
 * Tests FloatAnimator.animateToZero, which moves the value from its current level to zero with a
 * spring, one frame at a time. It passes each frame's change to the first callback and signals
 * each frame through the second. The helper starts at 100 and runs on a test frame clock plus a
 * MotionDurationScale, so each test can set the scale.
 */
package unnamed

import androidx.compose.animation.core.spring
import androidx.compose.ui.MotionDurationScale
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FloatAnimatorTest {
    private val clock = TestFrameClock()
    private val deltas = mutableListOf<Float>()
    private var steps = 0

    private fun animate(scale: Float): FloatAnimator = FloatAnimator(spring()).also { a ->
        a.value = 100f
        runBlocking(clock + object : MotionDurationScale { override val scaleFactor = scale }) {
            a.animateToZero({ deltas += it }, { steps++ })
        }
    }

    @Test
    fun stepsTheValueToZeroFrameByFrameAndResets() {
        val a = animate(1f)
        assertEquals(0f, a.value, 0f)
        // The reported changes add up to the full 100.
        assertEquals(100f, deltas.sum(), 0.001f)
        assertEquals(clock.frames, steps)
        assertEquals(true, steps > 3)
        // After finishing, lastFrameTime is back at Long.MIN_VALUE and running is false, so the
        // animator can run again.
        assertEquals(Long.MIN_VALUE, a.lastFrameTime)
        assertEquals(false, a.running)
    }

    @Test
    fun zeroDurationScaleEndsAfterOneFrameAndTheSettleFrame() {
        val a = animate(0f)
        // A scale of 0 completes in one frame plus one settling frame and still reports the whole
        // 100.
        assertEquals(2, steps)
        assertEquals(0f, a.value, 0f)
        assertEquals(100f, deltas.sum(), 0.001f)
    }

    @Test
    fun anOverlappingCallFails() = runBlocking(clock) {
        val a = FloatAnimator(spring()).apply { value = 100f }
        launch { a.animateToZero({}, {}) }
        // yield lets the launched animation start and mark itself running before the second call.
        kotlinx.coroutines.yield()
        // A second call while one is running throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { a.animateToZero({}, {}) } }
        Unit
    }
}
