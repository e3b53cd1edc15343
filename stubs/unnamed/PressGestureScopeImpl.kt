// Stand-in for Compose foundation's PressGestureScopeImpl (whether the pointer is down), made on
// a PointerInputScope.
package unnamed

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Only a pressed flag; Compose's version also has awaitRelease and tryAwaitRelease.
 */
class PressGestureScopeImpl(val scope: PointerInputScope?) {
    var pressed = false
}
