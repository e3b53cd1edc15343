// Stand-in for Compose foundation's PressGestureScopeImpl (whether the pointer is down), made on
// a PointerInputScope (PointerScope).
package unnamed

class PressGestureScopeImpl(val scope: PointerScope?) {
    var pressed = false
}
