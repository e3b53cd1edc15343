/*
 * Feeds press, move and release events to TextTapHandler over "see docs here", which has one link
 * on characters 4 until 8, and checks which link annotations it reports.
 */
package unnamed

import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class TextTapHandlerTest {
    /**
     * The mask keeps a negative y's sign-extended bits out of the x half.
     */
    private fun off(x: Float, y: Float) = (x.toBits().toLong() shl 32) or (y.toBits().toLong() and 0xffffffffL)
    private fun event(t: Long, x: Float, pressed: Boolean) = PointerEvent(listOf(PointerInputChange(1, t, off(x, 10f), pressed)))

    private fun tapped(vararg events: PointerEvent): List<Any?> {
        val text = AnnotatedText("see docs here", listOf(AnnotatedString.Range("docs-url", 4, 8)))
        val layout = TextLayoutResult(TextLayoutInput(text), MultiParagraph(10f, 20f, text.length), (130L shl 32) or 20L)
        val links = ArrayList<Any?>()
        runBlocking { TextTapHandler(Closure(arrayOf(layout)), text, { links += it }).invoke(AwaitPointerEventScope(events.toList(), ViewConfiguration(400, 8f))) }
        return links
    }

    @Test
    fun tapOverALinkHandsItOnOtherwiseNothing() {
        assertEquals(listOf("docs-url"), tapped(event(0, 55f, true), event(100, 57f, true), event(120, 57f, false)))
        assertEquals(listOf("docs-url"), tapped(event(0, 80f, true), event(50, 80f, false)))
        assertEquals(emptyList<Any?>(), tapped(event(0, 25f, true), event(50, 25f, false)))
        // Drifting 15 from the press before the release cancels the tap.
        assertEquals(emptyList<Any?>(), tapped(event(0, 55f, true), event(50, 70f, true), event(60, 55f, false)))
        // The release comes 500 after the press, more than the 400 passed to ViewConfiguration, so
        // there is no tap.
        assertEquals(emptyList<Any?>(), tapped(event(0, 55f, true), event(500, 55f, false)))
    }
}
