// Stand-in for Compose UI's SuspendingPointerInputModifierNode (the Compose UI host): a
// PointerInputScope fed with pointer events by whoever holds it (send), running its handler.
package unnamed

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.channels.Channel

class PointerInputNode(
    var pointerInputHandler: PointerInputEventHandler,
    override val size: IntSize = IntSize.Zero,
    override val density: Float = 1f,
    override val fontScale: Float = 1f,
) : PointerInputScope {
    private val events = Channel<PointerEvent>(Channel.UNLIMITED)
    private var current = PointerEvent(emptyList())

    /** Delivers a pointer event to the scope that awaits one. */
    fun send(event: PointerEvent) {
        events.trySend(event)
    }

    override val viewConfiguration: ViewConfiguration
        get() = throw UnsupportedOperationException("no view configuration here")

    override suspend fun <R> awaitPointerEventScope(block: suspend AwaitPointerEventScope.() -> R): R =
        object : AwaitPointerEventScope {
            override val size get() = this@PointerInputNode.size
            override val currentEvent get() = current
            override val viewConfiguration get() = this@PointerInputNode.viewConfiguration
            override val density get() = this@PointerInputNode.density
            override val fontScale get() = this@PointerInputNode.fontScale

            override suspend fun awaitPointerEvent(pass: PointerEventPass): PointerEvent =
                events.receive().also { current = it }
        }.block()
}
