package unnamed

import android.view.textclassifier.TextClassifier
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import kotlin.jvm.internal.Ref

internal suspend fun PlatformSelectionBehaviors.onShowTextSuggestionMenu(
    text: CharSequence,
    offset: Long,
    textClassifier: TextClassifier
) {
    onShowContextMenu(text, offset, textClassifier)
}

internal suspend fun SourceHolder.onDeselect(
    position: Long,
    state: Ref.FloatRef,
    hasFocus: PackedNestedScrollScope
) {
    val height = toAxisDelta(position)
    animate(0f, height, 0f, spring(), SemanticsScrollBlock(state, this, hasFocus, 10))
}

internal suspend fun PlatformSelectionBehaviors.onTextSelectionToolbarAppDisabled(
    text: CharSequence,
    offset: Long,
    node: TextFieldSelectionState
) {
    // Empty text or a collapsed range returns without searching.
    if (text.isEmpty() || PackedRange.isCollapsed(offset)) return
    
    val searchBackwardJob = SuggestSelectionLambda(offset, null, this, text)
    val request = SuggestSelectionCall(this, searchBackwardJob, null, 8)
    
    val found = nx0.L(coroutineContext, request) as PackedRange?
    
    if (found != null) {
        val bias = found.packed
        // The bias is applied only if the field's text still matches text, its selection still
        // matches offset, and bias differs from the current selection.
        val hasNotChangedLayout = with(node.textFieldState.value) {
            nx0.e(content, text)
        } && with(node.textFieldState.value) {
            PackedRange.sameRange(selection, offset)
        } && !PackedRange.sameRange(bias, node.textFieldState.value.selection)
        
        if (hasNotChangedLayout) {
            with(node.textFieldState) {
                selectCharsIn(bias)
            }
        }
    }
}
