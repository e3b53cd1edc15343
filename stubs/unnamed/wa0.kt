// Stand-in for Compose foundation's DraggableNode (Compose UI host): Q is its onDragStarted.
package unnamed

class wa0(@JvmField var Q: nm0)
