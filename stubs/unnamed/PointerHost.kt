// Stand-ins for Compose UI's pointer input host: PointerInputScope (PointerScope, the pointer
// changes the host delivers, in order), its changes, and foundation's PressGestureScopeImpl
// (PointerStateTracker, whether the pointer is down).
package unnamed

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.channels.Channel

class PointerScope {
    val changes = Channel<PointerChange>(Channel.UNLIMITED)
    suspend fun awaitChange(): PointerChange = changes.receive()
}

class PointerChange(val position: Offset, val pressed: Boolean)

class PointerStateTracker(val scope: PointerScope?) {
    var pressed = false
}
