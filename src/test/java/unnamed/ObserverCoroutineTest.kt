/*
 * Drives ObserverCoroutine with a fake PressGestureScope and checks which press interactions reach
 * a Sink's interaction source and what is left in the HandlerNode afterwards. The helper run gives
 * the coroutine a press whose outcome is reported only after the coroutine has stored its Press in
 * the node. It collects exactly two emissions. The second test reports a release after 10 ms with
 * 5L passed to the coroutine, and expects no emissions and no stored Press.
 */
package unnamed

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.ui.unit.Density
import androidx.compose.foundation.interaction.PressInteraction.*
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObserverCoroutineTest {
    /** A press that ends (released or not) once the clickable has stored its Press. */
    private fun run(released: Boolean): Pair<List<Interaction>, HandlerNode> = runBlocking {
        val sink = Sink()
        val state = HandlerNode()
        val press = object : PressGestureScope, Density by Density(1f) {
            override suspend fun awaitRelease() {}
            override suspend fun tryAwaitRelease(): Boolean {
                // Polling every 5 ms until state.press is set makes the release or cancel come
                // after the Press exists. Without it, the outcome could be seen before any Press
                // was emitted.
                while (state.press == null) delay(5)
                return released
            }
        }
        // UNDISPATCHED subscribes before the coroutine is launched, so the first emission is not
        // missed. take(2) ends collection after the Press and its Release or Cancel, so await
        // returns.
        val seen = async(start = CoroutineStart.UNDISPATCHED) { sink.source.interactions.take(2).toList() }
        // 9L is passed as the press position; the test reads it back as the Press's packed value.
        launch(block = ObserverCoroutine(ReleaseAwaiter(press), state, 9L, sink, null)).join()
        seen.await() to state
    }

    @Test
    fun pressThenReleaseOrCancel() {
        for (released in listOf(true, false)) {
            val (events, state) = run(released)
            val item = events[0] as Press
            assertEquals(9L, item.pressPosition.packedValue)
            // Release or Cancel must wrap the very Press object emitted first, not an equal copy.
            assertSame(item, if (released) (events[1] as Release).press else (events[1] as Cancel).press)
            // After either outcome, the node no longer holds a press.
            assertNull(state.press)
        }
    }

    @Test
    fun aReleaseBeforeTheTimeoutLeavesNoPress() = runBlocking {
        val sink = Sink()
        val state = HandlerNode()
        val seen = mutableListOf<Interaction>()
        val press = object : PressGestureScope, Density by Density(1f) {
            override suspend fun awaitRelease() {}
            // Reports a release, but only after a 10 ms delay.
            override suspend fun tryAwaitRelease() = true.also { delay(10) }
        }
        // toList never ends by itself, so this job is cancelled once the coroutine has joined.
        val c = launch(start = CoroutineStart.UNDISPATCHED) { sink.source.interactions.toList(seen) }
        launch(block = ObserverCoroutine(ReleaseAwaiter(press), state, 5L, sink, null)).join()
        c.cancel()
        assertEquals(listOf<Interaction>(), seen)
        assertNull(state.press)
    }
}
