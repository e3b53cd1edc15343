// Stands in for Compose ui-text's Android spans LetterSpacingSpanPx and LetterSpacingSpanEm, which
// TextLayoutMeasurer looks for.
package unnamed

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** Letter spacing in pixels. */
class LetterSpacingSpanPx(@JvmField val letterSpacing: Float) : MetricAffectingSpan() {
    override fun updateMeasureState(paint: TextPaint) {
        // Ignores textScaleX, which Compose multiplies into the em width.
        if (paint.textSize != 0f) paint.letterSpacing = letterSpacing / paint.textSize
    }
    override fun updateDrawState(paint: TextPaint) = updateMeasureState(paint)
}

/** Letter spacing in em. */
class LetterSpacingSpanEm(@JvmField val letterSpacing: Float) : MetricAffectingSpan() {
    override fun updateMeasureState(paint: TextPaint) { paint.letterSpacing = letterSpacing }
    override fun updateDrawState(paint: TextPaint) = updateMeasureState(paint)
}
