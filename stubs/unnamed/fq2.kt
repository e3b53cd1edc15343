// Stands in for the Compose UI host's laid-out text, TextLayoutResult (fq2): its input text (a),
// its paragraph (b: offsets and glyph boxes of one line of fixed-width glyphs) and packed size (c).
package unnamed

/** TextLayoutResult of one line of fixed-width glyphs: input (a), paragraph (b), packed size (c). */
class fq2(@JvmField val a: Input, @JvmField val b: Paragraph, @JvmField val c: Long) {
    /** The bounding box of the glyph at offset. */
    fun b(offset: Int): Box = b.box(offset)

    class Input(@JvmField val a: sb0)

    class Box(@JvmField val a: Float, @JvmField val b: Float, @JvmField val c: Float, @JvmField val d: Float)

    class Paragraph(private val charWidth: Float, private val lineHeight: Float, private val length: Int) {
        /** getOffsetForPosition: the glyph boundary nearest to x. */
        fun f(position: Long): Int =
            Math.round(kx2.b(position) / charWidth).coerceIn(0, length)

        fun box(offset: Int) = Box(offset * charWidth, 0f, (offset + 1) * charWidth, lineHeight)
    }
}

