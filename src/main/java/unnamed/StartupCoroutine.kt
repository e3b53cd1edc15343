package unnamed

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop

internal suspend fun TextFieldSelectionState.startUp() {
    observeChanges()
}

internal suspend fun TextFieldSelectionState.observeTextChanges() {
    val flow = snapshotFlow(TextFieldStateReader(this, 5))
    val comparison = TextEquivalence.contentEquals
    val selector = x3.n
    x3.u(flow, selector, comparison).drop(1).collect(ToolbarVisibilityCollector(this, 0))
}

/**
 * Same shape as observeTextChanges, with TextFieldStateReader(this, 4) as source and
 * ToolbarVisibilityCollector(this, 1) as collector.
 */
internal suspend fun TextFieldSelectionState.observeTextToolbarVisibility() {
    x3.u(snapshotFlow(TextFieldStateReader(this, 4)), CollapsedSelectionKey(18), x3.o)
        .collect(ToolbarVisibilityCollector(this, 1))
}
