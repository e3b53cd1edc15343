/*
 * Runs TextLayoutMeasurer on Robolectric's Android text classes. Its metrics are computed once and
 * withheld for right-to-left text when SDK_INT is under 33. Its display text keeps only
 * metric-affecting spans, and its desired width grows with letter spacing.
 */
package unnamed

import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TextLayoutMeasurerTest {
    private val paint = TextPaint().apply { textSize = 20f }

    @Test
    fun metricsAreComputedOnceAndNullForRtlBelow33() {
        val m = TextLayoutMeasurer("Hello", paint, 0)
        val metrics = m.getMetrics()
        assertNotNull(metrics)
        // The same instance comes back on a second call, which shows the result is cached.
        assertSame(metrics, m.getMetrics())
        // Only the measurers built after this line see SDK 32.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        assertNull(TextLayoutMeasurer("שלום", paint, 1).getMetrics())
        // Left-to-right text keeps its metrics below 33.
        assertNotNull(TextLayoutMeasurer("Hello", paint, 0).getMetrics())
    }

    @Test
    fun displayTextDropsOnlyNonMetricSpans() {
        val text = SpannableString("Hello world")
        text.setSpan(ForegroundColorSpan(0), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(RelativeSizeSpan(2f), 6, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val shown = TextLayoutMeasurer(text, paint, 0).displayText as Spanned
        // ForegroundColorSpan does not affect metrics, so it is dropped; RelativeSizeSpan changes
        // measurement and stays.
        assertEquals(0, shown.getSpans(0, 11, ForegroundColorSpan::class.java).size)
        assertEquals(1, shown.getSpans(0, 11, RelativeSizeSpan::class.java).size)
        val plain = SpannableString("Hi").apply { setSpan(RelativeSizeSpan(2f), 0, 2, 0) }
        // With nothing to drop, the very same object comes back.
        assertSame(plain, TextLayoutMeasurer(plain, paint, 0).displayText)
    }

    @Test
    fun desiredWidthPadsLetterSpacing() {
        val width = TextLayoutMeasurer("Hello", paint, 0).desiredWidth
        assertEquals(paint.measureText("Hello"), width, 1f)
        val spaced = SpannableString("Hello").apply { setSpan(LetterSpacingSpanEm(0.1f), 0, 5, 0) }
        // A 0.1 em span and the same spacing set on the paint both add 0.5 to the width, and the
        // assertion allows no tolerance.
        assertEquals(width + 0.5f, TextLayoutMeasurer(spaced, paint, 0).desiredWidth)
        val wide = TextPaint(paint).apply { letterSpacing = 0.1f }
        assertEquals(width + 0.5f, TextLayoutMeasurer("Hello", wide, 0).desiredWidth)
        assertEquals(0f, TextLayoutMeasurer("", paint, 0).desiredWidth)
    }
}
