/*
 * Checks two frame-driven helpers against TestFrameClock. animateHeldTo must carry a held
 * Animatable to its target over several frames. runFrameLoop must pass each frame's time and the
 * context's MotionDurationScale factor to its callback until its job is cancelled.
 */
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.ui.MotionDurationScale
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class SuspendingLoaderTest {
    private val clock = TestFrameClock()

    @Test
    fun animateHeldToReachesTheTarget() = runBlocking(clock) {
        val request = AnimatableHolder(Animatable(0f))
        animateHeldTo(request, 5f, tween(100))
        assertEquals(5f, request.animatable.value, 0f)
        // Each frame is 16 ms, so a 100 ms tween needs more than five frames.
        assertEquals(true, clock.frames > 5)
    }

    @Test
    fun runFrameLoopTicksEachFrameWithTheScaleUntilCancelled() = runBlocking(clock) {
        val ticks = mutableListOf<Pair<Long, Float>>()
        val scale = object : MotionDurationScale { override val scaleFactor = 0.5f }
        val job = launch(scale) { runFrameLoop { t, s -> ticks += t to s } }
        repeat(6) { yield() }
        job.cancel()
        job.join()
        val seen = ticks.size
        assertEquals(true, seen >= 2)
        assertEquals(listOf(16_000_000L to 0.5f, 32_000_000L to 0.5f), ticks.take(2))
        repeat(4) { yield() }
        // No ticks arrive after join, because the loop ended with the cancellation.
        assertEquals(seen, ticks.size)
    }
}
