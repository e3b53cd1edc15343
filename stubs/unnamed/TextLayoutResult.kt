// Stands in for the Compose UI host's laid-out text, TextLayoutResult: its input text (layoutInput),
// its paragraph (multiParagraph: offsets and glyph boxes of one line of fixed-width glyphs) and
// packed size.
package unnamed

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.util.unpackFloat1
import java.text.Bidi

/** TextLayoutResult of one line of fixed-width glyphs: input, paragraph, packed size. */
class TextLayoutResult(@JvmField val layoutInput: TextLayoutInput, @JvmField val multiParagraph: MultiParagraph, @JvmField val size: Long) {
    /** The bounding box of the glyph at offset. */
    fun getBoundingBox(offset: Int): Rect = multiParagraph.box(offset)

    /** The direction of the bidi run at offset. */
    fun getBidiRunDirection(offset: Int): ResolvedTextDirection =
        if (Bidi(layoutInput.text.text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).getLevelAt(offset) % 2 == 1) ResolvedTextDirection.Rtl
        else ResolvedTextDirection.Ltr
}

class TextLayoutInput(@JvmField val text: AnnotatedText)

/**
 * Every glyph has the same width on one line, and offsets ignore y, whereas Compose's
 * MultiParagraph measures real glyphs across lines.
 */
class MultiParagraph(private val charWidth: Float, private val lineHeight: Float, private val length: Int) {
    /** The glyph boundary nearest to x. */
    fun getOffsetForPosition(position: Long): Int =
        Math.round(unpackFloat1(position) / charWidth).coerceIn(0, length)

    fun box(offset: Int) = Rect(offset * charWidth, 0f, (offset + 1) * charWidth, lineHeight)
}
