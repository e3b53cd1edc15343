// Stand-in for Compose foundation's DragGestureNode (the Compose UI host's modifier node) and its
// internal DragEvent types (under AnimationParts.kt's DragEvent): the node holds the channel the
// pointer input sends drag events into.
package unnamed

import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.Continuation

class DragGestureNode(var channel: DragChannel? = DragChannel())

/** The node's event channel; receive is called with the continuation by hand. */
class DragChannel(val events: Channel<Any?> = Channel(Channel.UNLIMITED)) {
    fun receive(completion: Continuation<Any?>): Any? = callSuspend(completion) { events.receive() }
}

class DragDeltaEvent(val delta: Long) : DragEvent()

class DragStoppedEvent(val velocity: Long) : DragEvent()

object DragCancelledEvent : DragEvent()
