// Stand-in for Compose foundation's Android MagnifierNode (the Compose UI host): the platform
// magnifier it refreshes (PlatformMagnifierImpl, holding the android.widget.Magnifier) and its
// draw signal channel.
package unnamed

import kotlinx.coroutines.channels.Channel

class MagnifierNode(
    var magnifier: PlatformMagnifierImpl? = null,
    var drawSignalChannel: Channel<Unit>? = Channel(Channel.CONFLATED),
)

class PlatformMagnifierImpl(val magnifier: Any)
