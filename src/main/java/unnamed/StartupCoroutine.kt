/*
 * Snapshot state of a text field selection is turned into flows whose distinct changes drive
 * toolbar visibility collectors.
 */
package unnamed

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy

internal suspend fun TextFieldSelectionState.startUp() {
    observeChanges()
}

internal suspend fun TextFieldSelectionState.observeTextChanges() {
    val flow = snapshotFlow(TextFieldStateReader(this, 5))
    val comparison = TextEquivalence.contentEquals
    // drop(1) discards the first emitted value, so the collector reacts only to later text changes
    // that differ by contentEquals.
    flow.distinctUntilChanged(comparison).drop(1).collect(ToolbarVisibilityCollector(this, 0))
}

/**
 * Same shape as observeTextChanges, with TextFieldStateReader(this, 4) as source and
 * ToolbarVisibilityCollector(this, 1) as collector.
 */
internal suspend fun TextFieldSelectionState.observeTextToolbarVisibility() {
    snapshotFlow(TextFieldStateReader(this, 4)).distinctUntilChangedBy(CollapsedSelectionKey(18))
        .collect(ToolbarVisibilityCollector(this, 1))
}
