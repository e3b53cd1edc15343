/*
 * Gives each frame request the next time (16 ms, 32 ms and so on) after one yield.
 */
package unnamed

import androidx.compose.runtime.MonotonicFrameClock
import kotlinx.coroutines.yield

/** A frame clock for tests: each frame is 16 ms after the last; frames counts them. */
class TestFrameClock : MonotonicFrameClock {
    var frames = 0
    private var time = 0L

    override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
        // The yield lets a cancellation land between frames.
        yield()
        frames++
        time += 16_000_000L
        return onFrame(time)
    }
}
