/*
 * Checks that SourceHolder's fling, on a TestFrameClock, drives a horizontal reversed
 * ScrollableState through several deltas until the content stops, and returns the velocity it did
 * not use, with only the x component touched.
 */
package unnamed

import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AnimateSizeCoroutineTest {
    @Test
    fun flingWritesTheReversedLeftoverIntoTheOrientationsComponent() = runBlocking(TestFrameClock()) {
        val deltas = mutableListOf<Float>()
        var scrolled = 0f
        // Horizontal and reversed; the content stops after 20 px.
        val state = ScrollableState { d -> d.coerceIn(-20f - scrolled, 20f - scrolled).also { scrolled += it; deltas += d } }
        val left = SourceHolder(state, Orientation.Horizontal, true, DecayFling(exponentialDecay())).fling(Velocity(1500f, 7f))
        assertEquals(-20f, scrolled, 0f) // reversed: a positive velocity scrolls back
        assertEquals(7f, left.y, 0f)
        // The content stops partway, so only part of the 1500 px/s is spent and x stays strictly
        // between 0 and 1500.
        assertEquals(true, left.x > 0f && left.x < 1500f)
        assertEquals(true, deltas.size > 1)
    }
}
