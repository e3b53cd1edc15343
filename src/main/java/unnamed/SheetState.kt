package unnamed

/** A bottom sheet's state: its offset animation, and whether it skips the half-height anchor. */
class SheetState(@JvmField val animation: AnimatedValue, @JvmField val skipPartial: Boolean = false)
