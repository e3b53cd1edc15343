// Stand-ins for Compose's text selection host: SelectionManager (TextSelectionController), its
// SelectionRegistrar, the platform selection behaviours with their text classifier
// (SelectionProcessor), a Selectable (SelectableEntry) and the TextLayoutResult it lays out.
package unnamed

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.style.ResolvedTextDirection
import java.text.Bidi
import java.text.BreakIterator
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class TextSelectionController(
    val registry: SelectionRegistry,
    val processor: SelectionProcessor?,
    val onSelectionChange: Function1<Any?, Any?>,
) {
    var pendingSelection: Any? = null
}

class SelectionRegistry {
    val selectables = HashMap<Long, Any?>()
    val selections = mutableStateOf<Any?>(null)
}

/** Smart select: widens a range to the whole words it touches, on its own context. */
class SelectionProcessor(val context: CoroutineContext = EmptyCoroutineContext) {
    fun suggest(text: CharSequence, packed: Long): Long? {
        val words = BreakIterator.getWordInstance().apply { setText(text.toString()) }
        val start = (packed shr 32).toInt()
        val end = packed.toInt()
        val s = if (words.isBoundary(start)) start else words.preceding(start)
        val e = if (words.isBoundary(end)) end else words.following(end)
        return (s.toLong() shl 32) or e.toLong()
    }
}

class SelectableEntry(private val text: Any?, val layoutProvider: Function0<Any?>) {
    fun getText(): Any? = text
}

/** A laid-out text: the direction of the bidi run at an offset. */
class TextLayoutData(val text: String) {
    fun getBidiRunDirection(offset: Int): ResolvedTextDirection =
        if (Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).getLevelAt(offset) % 2 == 1) ResolvedTextDirection.Rtl
        else ResolvedTextDirection.Ltr
}

/** Compose's Selection.AnchorInfo (internal to foundation): one end of a selection. */
data class AnchorInfo(val direction: ResolvedTextDirection, val offset: Int, val selectableId: Long)

/** Compose's Selection (internal to foundation): both ends, and whether they are crossed. */
data class Selection(val start: AnchorInfo, val end: AnchorInfo, val handlesCrossed: Boolean)
