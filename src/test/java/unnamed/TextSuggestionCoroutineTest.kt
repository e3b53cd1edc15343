/*
 * Exercises PlatformSelectionBehaviors against a fixed TextClassifier. The suggestion menu shows
 * the classification of the selected text. A suggested selection is applied only while the field
 * still holds the classified text and selection. A semantics scroll animates the whole offset
 * through the nested scroll scope.
 */
package unnamed

import android.os.LocaleList
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassifier
import android.view.textclassifier.TextSelection
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.MonotonicFrameClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.jvm.internal.Ref
import org.junit.Assert.*
import org.junit.Test

class TextSuggestionCoroutineTest {
    /**
     * Packs start into the high 32 bits and end into the low ones, so range(5, 8) is 5 shl 32 or
     * 8.
     */
    private fun range(start: Int, end: Int) = (start.toLong() shl 32) or end.toLong()
    private val classifier = object : TextClassifier {
        // Always suggests 5 until 13, which in "call 555 1234" is "555 1234".
        override fun suggestSelection(text: CharSequence, start: Int, end: Int, locales: LocaleList?) =
            TextSelection.Builder(5, 13).build()
        override fun classifyText(text: CharSequence, start: Int, end: Int, locales: LocaleList?) =
            TextClassification.Builder().setText(text.substring(start, end)).build()
    }
    private val smart = PlatformSelectionBehaviors(Dispatchers.Default, classifier)

    @Test
    fun suggestionMenuClassifiesTheSelection() {
        runBlocking { smart.onShowTextSuggestionMenu("call 555 1234", range(5, 8), classifier) }
        assertEquals("555", smart.shown!!.text)
    }

    @Test
    fun suggestedRangeAppliedOnlyToAnUnchangedField() {
        val text = "call 555 1234"
        // Builds a field holding fieldText with 5 until 8 selected, applies the suggestion made
        // for text and selection, and returns the field's selection.
        fun adjusted(fieldText: String, selection: Long) = TextFieldState(fieldText, range(5, 8)).also {
            runBlocking { smart.applySuggestedSelection(text, selection, TextFieldSelectionState(it)) }
        }.value.selection
        assertEquals(range(5, 13), adjusted(text, range(5, 8)))
        // A changed field text keeps its own selection.
        assertEquals(range(5, 8), adjusted("call 555 12", range(5, 8)))
        // A selection that differs from the field's also keeps the field's selection.
        assertEquals(range(5, 8), adjusted(text, range(5, 5)))
    }

    @Test
    fun semanticsScrollAnimatesToTheOffsetAndAddsWhatWasConsumed() {
        val scrolled = Ref.FloatRef()
        val deltas = ArrayList<Float>()
        // Records each x delta, read from the offset's high 32 bits, and consumes all of it.
        val scope = NestedScrollScope { offset, _ -> deltas += Float.fromBits((offset shr 32).toInt()); offset }
        var time = 0L
        val clock = object : MonotonicFrameClock {
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(16_000_000L * time++)
        }
        // range(0, 0) is 0, so the packed offset is x 30, y 0.
        runBlocking(clock) { SourceHolder(ScrollableState { it }, Orientation.Horizontal, false, DecayFling(exponentialDecay())).semanticsScrollBy(range(0, 0) or (30f.toBits().toLong() shl 32), scrolled, scope) }
        assertEquals(30f, scrolled.element, 0.01f)
        assertEquals(30f, deltas.sum(), 0.01f)
    }
}
