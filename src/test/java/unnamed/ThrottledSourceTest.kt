/*
 * Tests ThrottledSource's nested-scroll hooks over a vertical ScrollableState. afterScroll passes
 * on the leftover delta only while enabled and not already scrolling. afterFling gives
 * Velocity.Zero when disabled and returns the whole offered velocity when a fling is already
 * running or the source is locked.
 */
package unnamed

import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class ThrottledSourceTest {
    private var scrolled = 0f
    private var limit = Float.MAX_VALUE

    // A vertical scrollable that consumes half of each delta, or up to limit.
    private fun source(enabled: Boolean, half: Boolean = false) = ThrottledSource(
        SourceHolder(ScrollableState { d ->
            val c = if (half) d / 2 else d.coerceIn(-limit - scrolled, limit - scrolled)
            // With limit 10 and scrolled 0, a delta of 2000 consumes 10, and a further positive
            // delta consumes 0.
            scrolled += c
            c
        }, Orientation.Vertical, false, DecayFling(exponentialDecay())),
        enabled,
    )

    @Test
    fun afterScrollDispatchesTheAvailableDeltaWhenEnabledAndIdle() {
        val s = source(true, half = true)
        // Half of 30 is consumed, and 15 is what afterScroll reports.
        assertEquals(Offset(0f, 15f), Offset(s.afterScroll(1, 0L, Offset(0f, 30f).packedValue)))
        assertEquals(0L, source(false).afterScroll(1, 0L, Offset(0f, 30f).packedValue))
        // Inside a running scroll, afterScroll consumes nothing, so scrolled stays 15.
        runBlocking { s.source.scrollState.scroll { assertEquals(0L, s.afterScroll(1, 0L, Offset(0f, 30f).packedValue)) } }
        assertEquals(15f, scrolled, 0f)
    }

    @Test
    fun afterFlingReturnsTheVelocityTheFlingUsed() = runBlocking(TestFrameClock()) {
        limit = 10f
        val available = Velocity(0f, 2000f)
        val used = source(true).afterFling(Velocity.Zero, available)
        // The limit stops the fling at 10, so only part of the 2000 is used.
        assertEquals(10f, scrolled, 0f)
        assertEquals(true, used.y > 0f && used.y < 2000f)
        assertEquals(Velocity.Zero, source(false).afterFling(Velocity.Zero, available))
        val s = source(true)
        val first = async { s.afterFling(Velocity.Zero, available) }
        yield()
        // A second fling started while the first is running gets back all it was offered.
        assertEquals(available, s.afterFling(Velocity.Zero, available))
        first.await()
        val locked = source(true).apply { source.locked = true }
        assertEquals(available, locked.afterFling(Velocity.Zero, available))
    }
}
