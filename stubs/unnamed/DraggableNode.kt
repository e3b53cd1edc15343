// Stand-in for Compose foundation's DraggableNode (Compose UI host): onDragStarted and its suspend
// (scope, velocity) onDragStopped callback.
package unnamed

class DraggableNode(@JvmField var onDragStarted: Function3<Any?, Any?, Any?, Any?>) {
    var onDragStopped: Function3<Any?, Any?, Any?, Any?> = { _, _, _ -> Unit }
}
