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
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.createCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.coroutines.Continuation

class PointerInputNode(
    var pointerInputHandler: PointerInputEventHandler,
    override val size: IntSize = IntSize.Zero,
    override val density: Float = 1f,
    override val fontScale: Float = 1f,
) : PointerInputScope {
    private val queued = ArrayDeque<PointerEvent>()
    private var waiting: Continuation<PointerEvent>? = null
    private var current = PointerEvent(emptyList())

    /** Delivers a pointer event to the scope that awaits one, or keeps it for the next wait. */
    fun send(event: PointerEvent) {
        val waiter = waiting ?: return queued.addLast(event)
        waiting = null
        current = event
        waiter.resume(event)
    }

    /**
     * Reading this always throws in this stub, whereas Compose's pointer input node returns the
     * layout's ViewConfiguration.
     */
    override val viewConfiguration: ViewConfiguration
        get() = throw UnsupportedOperationException("no view configuration here")

    // As Compose runs it: the restricted block is its own coroutine (empty context) whose end
    // resumes the caller; a cancelled caller cancels the wait.
    override suspend fun <R> awaitPointerEventScope(block: suspend AwaitPointerEventScope.() -> R): R =
        suspendCancellableCoroutine { caller ->
            caller.invokeOnCancellation { waiting?.let { waiting = null; it.resumeWithException(kotlinx.coroutines.CancellationException("pointer input cancelled")) } }
            val scope = EventScope(caller)
            block.createCoroutine(scope, scope).resume(Unit)
        }


    private inner class EventScope<R>(val caller: Continuation<R>) : AwaitPointerEventScope, Continuation<R> {
        override val context: CoroutineContext get() = EmptyCoroutineContext
        override fun resumeWith(result: Result<R>) = caller.resumeWith(result)
        override val size get() = this@PointerInputNode.size
        override val currentEvent get() = current
        override val viewConfiguration get() = this@PointerInputNode.viewConfiguration
        override val density get() = this@PointerInputNode.density
        override val fontScale get() = this@PointerInputNode.fontScale

        /**
         * The pass argument is ignored: each queued event is handed out once, in order, whereas
         * Compose delivers every event once for each pass (Initial, Main, Final).
         */
        override suspend fun awaitPointerEvent(pass: PointerEventPass): PointerEvent =
            queued.removeFirstOrNull()?.also { current = it } ?: suspendCoroutine { waiting = it }
    }
}
