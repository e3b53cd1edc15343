/*
 * Launches ForwardingCoroutineLambda on a pointer input node, sends two events, yields so the
 * handler can take them, then checks which events reached the callback before cancelling. Variant
 * 0 keeps forwarding every event, while variant 1 stops after the first.
 */
package unnamed

import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class ForwardingCoroutineLambdaTest {
    private val node = PointerInputNode(PointerInputEventHandler {})
    private val seen = mutableListOf<PointerEvent>()
    private val events = List(2) { PointerEvent(emptyList()) }

    private fun run(variant: Int, check: () -> Unit) = runBlocking {
        val job = launch(block = ForwardingCoroutineLambda(node, { seen += it }, null, variant.toByte()))
        events.forEach(node::send)
        // Five yields give the launched coroutine turns to receive both events.
        repeat(5) { yield() }
        check()
        job.cancel()
    }

    @Test
    fun variant0RunsTheGestureLoopUntilCancelled() = run(0) { assertEquals(events, seen) }

    @Test
    fun variant1RunsThePointerEventBlockOnce() = run(1) { assertEquals(events.take(1), seen) }
}
