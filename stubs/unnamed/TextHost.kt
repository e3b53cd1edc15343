// Stands in for the Compose UI host's text objects: pointer input (AwaitPointerEventScope,
// PointerEvent, PointerInputChange, ViewConfiguration, awaitFirstDown), the text-input node and
// owner (PlatformTextInputModifierNode, Owner, LayoutNode, CompositionLocalMap,
// AndroidComposeView), PlatformSelectionBehaviors (with a TextClassifier that selects whole
// words), the text field selection state, and ScrollingLogic's NestedScrollScope.
package unnamed

import android.os.LocaleList
import android.view.textclassifier.TextClassification
import android.view.textclassifier.TextClassifier
import android.view.textclassifier.TextSelection
import java.text.BreakIterator
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerEventPass

/** A pointer's change: id, uptime, packed position, pressed. */
class PointerInputChange(
    @JvmField val id: Long,
    @JvmField val uptimeMillis: Long,
    @JvmField val position: Long,
    @JvmField val pressed: Boolean,
)

/** A pointer event: its changes. */
class PointerEvent(@JvmField val changes: List<PointerInputChange>)

/** The long-press timeout and touch slop. */
class ViewConfiguration(val longPressTimeoutMillis: Long, val touchSlop: Float)

/** Awaits the host's queued pointer events; cancelled when the queue ends. */
class AwaitPointerEventScope(events: List<PointerEvent>, val viewConfiguration: ViewConfiguration) {
    private val queue = ArrayDeque(events)

    /**
     * The pass is ignored, and an empty queue throws CancellationException, whereas Compose
     * suspends until the next event arrives.
     */
    suspend fun awaitPointerEvent(pass: PointerEventPass): PointerEvent =
        queue.removeFirstOrNull() ?: throw kotlinx.coroutines.CancellationException("pointer input ended")
}

object TapGestureDetector {
    /** awaitFirstDown: the first pressed change. */
    suspend fun awaitFirstDown(scope: AwaitPointerEventScope, requireUnconsumed: Boolean, pass: PointerEventPass): PointerInputChange {
        // Ignores requireUnconsumed and takes any pressed change, whereas Compose's awaitFirstDown
        // wants a change that has just gone down and, when asked, is unconsumed.
        while (true) scope.awaitPointerEvent(pass).changes.firstOrNull { it.pressed }?.let { return it }
    }
}

/** CompositionLocalMap: the values provided above a layout node. */
class CompositionLocalMap(private val values: Map<CompositionLocal<*>, Any?>) {
    /**
     * A local missing from the map gives null here, unlike Compose, which gives the local's
     * default value.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: CompositionLocal<T>): T = values[key] as T
}

/** LayoutNode with its composition locals (a CompositionLocalMap). */
class LayoutNode(@JvmField val compositionLocalMap: Any)

/** Owner. */
interface Owner

/** The owner view that runs text-input sessions (with itself as the session scope). */
open class AndroidComposeView : Owner {
    suspend fun textInputSession(session: suspend AndroidComposeView.() -> Nothing): Nothing = session(this)
}

/** PlatformTextInputModifierNode with the DelegatableNode calls it makes; a text field's node has its text state. */
open class PlatformTextInputModifierNode(private val owner: Owner, private val layoutNode: LayoutNode, val textState: Any? = null) : Modifier.Node() {
    @JvmField var overrides = 0
    var focusRequests = 0

    /**
     * Only counts calls, whereas Compose's requestFocus asks the focus system to focus the node.
     */
    fun requestFocus() {
        focusRequests++
    }

    fun requireOwner() = owner
    fun requireLayoutNode() = layoutNode

    /** An interceptor provided above the node takes the session over. */
    suspend fun onTextInputOverride() { overrides++ }
}

/** Platform smart-selection behaviours: a background context and the TextClassifier. */
class PlatformSelectionBehaviors(
    @JvmField val coroutineContext: CoroutineContext = EmptyCoroutineContext,
    @JvmField val classifier: TextClassifier = WordSelectionClassifier,
) {
    @JvmField var shown: TextClassification? = null

    /** Classifies the selected text on the background context for the suggestion menu. */
    suspend fun onShowContextMenu(text: CharSequence, range: Long, textClassifier: TextClassifier) {
        shown = withContext(coroutineContext) { textClassifier.classifyText(text, (range shr 32).toInt(), range.toInt(), null) }
    }
}

/** A TextClassifier that suggests the whole words a range touches. */
object WordSelectionClassifier : TextClassifier {
    override fun suggestSelection(text: CharSequence, start: Int, end: Int, locales: LocaleList?): TextSelection {
        val words = BreakIterator.getWordInstance().apply { setText(text.toString()) }
        val wordStart = if (words.isBoundary(start)) start else words.preceding(start)
        val wordEnd = if (words.isBoundary(end)) end else words.following(end)
        return TextSelection.Builder(wordStart, wordEnd).build()
    }
}

/** A text field's selection state (its text field state); toolbar: whether its text toolbar is shown. */
class TextFieldSelectionState(@JvmField val textFieldState: TextFieldState) {
    @JvmField var toolbar = false

    /** Starts the observers of its text and selection (StartupCoroutine.kt). */
    suspend fun observeChanges() = coroutineScope {
        launch { observeTextChanges() }
        launch { observeTextToolbarVisibility() }
    }
}

/** TextFieldCharSequence: the text field's text and packed selection. */
class TextFieldCharSequence(@JvmField val content: CharSequence, @JvmField val selection: Long)

class TextFieldState(text: CharSequence, selection: Long) {
    var value by mutableStateOf(TextFieldCharSequence(text, selection))

    /** Selects range. */
    fun selectCharsIn(range: Long) { value = TextFieldCharSequence(value.content, range) }
}

/** Over packed offsets: scrolls by a packed Offset, returns what was consumed. */
fun interface NestedScrollScope {
    fun scrollBy(offset: Long, source: Int): Long
}
