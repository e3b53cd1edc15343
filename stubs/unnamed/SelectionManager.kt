// Stand-ins for Compose's text selection host: SelectionManager, its SelectionRegistrarImpl, a
// Selectable (MultiWidgetSelectionDelegate), and the Selection it makes with its AnchorInfo.
package unnamed

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.style.ResolvedTextDirection

class SelectionManager(
    val selectionRegistrar: SelectionRegistrarImpl,
    val platformSelectionBehaviors: PlatformSelectionBehaviors?,
    val onSelectionChange: Function1<Any?, Any?>,
) {
    var pendingSelection: Any? = null
}

class SelectionRegistrarImpl {
    val selectableMap = HashMap<Long, Any?>()
    val subselections = mutableStateOf<Any?>(null)
}

/**
 * Takes the text, where Compose's delegate takes a selectable id and a coordinates callback.
 */
class MultiWidgetSelectionDelegate(private val text: Any?, val layoutResultCallback: Function0<Any?>) {
    fun getText(): Any? = text
}

/** Compose's Selection.AnchorInfo (internal to foundation): one end of a selection. */
data class AnchorInfo(val direction: ResolvedTextDirection, val offset: Int, val selectableId: Long)

/** Compose's Selection (internal to foundation): both ends, and whether they are crossed. */
data class Selection(val start: AnchorInfo, val end: AnchorInfo, val handlesCrossed: Boolean)
