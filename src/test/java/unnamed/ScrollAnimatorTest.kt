/*
 * Runs ScrollAnimator on an Animatable moving from 0 toward 5, under a fake frame clock that
 * counts frames. Kinds 0 and 1 reach 5 over several frames, while other kinds jump there with no
 * frames. A true gate state stops either from moving at all.
 */
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScrollAnimatorTest {
    /** The value reached and the frames it took. */
    private fun animate(kind: Int, gate: Boolean): Pair<Float, Long> {
        var frames = 0L
        val clock = object : MonotonicFrameClock {
            // The counter is incremented before use, so frame n is stamped at n × 16 ms.
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R) = onFrame(16_000_000L * ++frames)
        }
        val a = Animatable(0f)
        runBlocking(clock) { ScrollAnimator(a, 5f, mutableStateOf(gate), kind.toByte()).animate() }
        return a.value to frames
    }

    @Test
    fun kinds0And1SpringUnlessGated() {
        // More than five frames shows a real animation rather than a jump.
        for (kind in 0..1) animate(kind, false).let { assertTrue(it.first == 5f && it.second > 5) }
        assertEquals(0f to 0L, animate(0, true))
    }

    @Test
    fun otherKindsSnap() {
        assertEquals(5f to 0L, animate(2, false))
        assertEquals(0f to 0L, animate(2, true))
    }
}
