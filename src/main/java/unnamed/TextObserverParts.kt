/*
 * Pieces that a text field's selection observers wire into flows: an equality test that compares
 * text by its characters, a key that tells whether a packed selection is collapsed, a reader for
 * the field's text or selection, and a collector that sets toolbar visibility.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// The flow steps, lambdas and collectors that StartupCoroutine.kt (a text field's selection observers) uses.

/** The text's equivalence: same characters. */
object TextEquivalence {
    @JvmField
    val contentEquals: (Any?, Any?) -> Boolean = { a, b -> (a as CharSequence).contentEquals(b as CharSequence) }
}

/** Key selector 18: whether a selection is collapsed. */
class CollapsedSelectionKey(val kind: Int) : (Any?) -> Any? {
    override fun invoke(range: Any?): Any? = PackedRange.isCollapsed(range as Long)
}

/** Reads the field's state: 5 its text, 4 its selection. */
class TextFieldStateReader(val node: TextFieldSelectionState, val kind: Int) : () -> Any? {
    /**
     * Any kind other than 5 returns the selection.
     */
    override fun invoke(): Any? = node.textFieldState.value.let { if (kind == 5) it.content else it.selection }
}

/** The observers' collectors: 0 hides the toolbar on a text change, 1 shows it for a selected range only. */
class ToolbarVisibilityCollector(val node: TextFieldSelectionState, val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Kind 0 always hides the toolbar; kind 1 shows it only when the packed range is not
        // collapsed.
        node.toolbar = kind == 1 && !PackedRange.isCollapsed(value as Long)
    }
}
