package unnamed

/** Compose's Orientation. */
enum class jl1 { Vertical, Horizontal }
