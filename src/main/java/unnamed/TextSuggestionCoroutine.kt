package unnamed

import android.view.textclassifier.TextClassifier
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

internal suspend fun PlatformSelectionBehaviors.onShowTextSuggestionMenu(
    text: CharSequence,
    range: Long,
    textClassifier: TextClassifier
) {
    onShowContextMenu(text, range, textClassifier)
}

internal suspend fun SourceHolder.semanticsScrollBy(
    position: Long,
    state: Ref.FloatRef,
    scope: NestedScrollScope
) {
    val distance = toAxisDelta(position)
    animate(0f, distance, 0f, spring(), SemanticsScrollBlock(state, this, scope, 10))
}

internal suspend fun PlatformSelectionBehaviors.applySuggestedSelection(
    text: CharSequence,
    range: Long,
    node: TextFieldSelectionState
) {
    // Empty text or a collapsed range returns without searching.
    if (text.isEmpty() || PackedRange.isCollapsed(range)) return
    
    val suggestion = SuggestSelectionLambda(range, null, this, text)
    val request = SuggestSelectionCall(this, suggestion, null, 8)
    
    val found = withContext(coroutineContext, request.asSuspend<Any?>()) as PackedRange?
    
    if (found != null) {
        val suggested = found.packed
        // The suggested range is applied only if the field's text still matches text, its
        // selection still matches range, and the suggested range differs from the current selection.
        val shouldSelect = with(node.textFieldState.value) {
            content == text
        } && with(node.textFieldState.value) {
            selection == range
        } && suggested != node.textFieldState.value.selection
        
        if (shouldSelect) {
            with(node.textFieldState) {
                selectCharsIn(suggested)
            }
        }
    }
}
