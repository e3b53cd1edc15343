// Stand-in for Compose foundation's PressGestureScopeImpl (PointerStateTracker, whether the
// pointer is down), made on a PointerInputScope (PointerScope).
package unnamed

class PointerStateTracker(val scope: PointerScope?) {
    var pressed = false
}
