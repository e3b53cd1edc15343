// Stand-in for Compose foundation's DraggableNode (Compose UI host): Q is its onDragStarted,
// onDragStopped its suspend (scope, velocity) callback.
package unnamed

class wa0(@JvmField var Q: nm0) {
    var onDragStopped: TernaryFunction = { _, _, _ -> Unit }
}
