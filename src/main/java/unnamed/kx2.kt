package unnamed

/** Compose Velocity's statics on the packed value (also the one packing of Offset, Size and TransformOrigin): b is x, c is y, a is copy$default. */
object kx2 {
    @JvmStatic
    fun b(velocity: Long): Float = Float.fromBits((velocity ushr 32).toInt())

    @JvmStatic
    fun c(velocity: Long): Float = Float.fromBits(velocity.toInt())

    /** copy(x, y); bit 0 of mask keeps x, bit 1 keeps y. */
    @JvmStatic
    fun a(velocity: Long, x: Float, y: Float, mask: Int): Long =
        pack(if (mask and 1 != 0) b(velocity) else x, if (mask and 2 != 0) c(velocity) else y)

    @JvmStatic
    fun pack(x: Float, y: Float): Long = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)
}
