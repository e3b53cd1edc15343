// Stand-in for Compose foundation's DraggableNode (Compose UI host): Q is its onDragStarted,
// onDragStopped its suspend (scope, velocity) callback.
package unnamed

class wa0(@JvmField var Q: Function3<Any?, Any?, Any?, Any?>) {
    var onDragStopped: Function3<Any?, Any?, Any?, Any?> = { _, _, _ -> Unit }
}
