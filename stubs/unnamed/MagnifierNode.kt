// Stand-in for Compose foundation's Android MagnifierNode (the Compose UI host): the platform
// magnifier it refreshes (target is the android.widget.Magnifier) and its draw signal channel.
package unnamed

import kotlinx.coroutines.channels.Channel

class MagnifierNode(
    var platformMagnifier: PlatformMagnifier? = null,
    var redrawSignal: Channel<Unit>? = Channel(Channel.CONFLATED),
)

class PlatformMagnifier(val target: Any)
