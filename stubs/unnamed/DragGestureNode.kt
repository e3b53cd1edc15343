// Stand-in for Compose foundation's DragGestureNode (the Compose UI host's modifier node) and its
// internal DragEvent types: the node holds the channel the pointer input sends drag events into.
package unnamed

import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.Continuation

class DragGestureNode(var channel: DragChannel? = DragChannel())

/** The node's event channel; receive is called with the continuation by hand. */
class DragChannel(val events: Channel<Any?> = Channel(Channel.UNLIMITED)) {
    fun receive(completion: Continuation<Any?>): Any? = callSuspend(completion) { events.receive() }
}

open class DragEvent {
    class DragDelta(val delta: Long) : DragEvent()

    class DragStopped(val velocity: Long) : DragEvent()

    object DragCancelled : DragEvent()
}
