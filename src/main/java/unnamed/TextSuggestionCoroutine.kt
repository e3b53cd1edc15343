package unnamed

import android.view.textclassifier.TextClassifier

internal suspend fun ms1.onShowTextSuggestionMenu(
    text: CharSequence,
    offset: Long,
    textClassifier: TextClassifier
) {
    a(text, offset, textClassifier)
}

internal suspend fun SourceHolder.onDeselect(
    position: Long,
    state: oz1,
    hasFocus: w52
) {
    val height = toAxisDelta(position)
    l02.d(0f, height, 0f, sz.L(0f, 0f, null, 7), m0(state, this, hasFocus, 10))
}

internal suspend fun ms1.onTextSelectionToolbarAppDisabled(
    text: CharSequence,
    offset: Long,
    node: fp2
) {
    // Empty text or an offset for which nq2.b holds returns without searching.
    if (text.isEmpty() || nq2.b(offset)) return
    
    val searchBackwardJob = ls1(offset, null, this, text)
    val request = ng(this, searchBackwardJob, null, 8)
    
    val found = nx0.L(a, request) as nq2?
    
    if (found != null) {
        val bias = found.a
        // The bias is applied only if the node's h still matches text, its i still matches offset,
        // and bias differs from the current i.
        val hasNotChangedLayout = with(node.a.d()) {
            nx0.e(h, text)
        } && with(node.a.d()) {
            nq2.a(i, offset)
        } && !nq2.a(bias, node.a.d().i)
        
        if (hasNotChangedLayout) {
            with(node.a) {
                j(bias)
            }
        }
    }
}
