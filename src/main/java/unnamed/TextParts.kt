/*
 * Android text helpers. Integer direction codes map to TextDirectionHeuristics. A boring-layout
 * measure is used only on API 33 and up. Span presence is tested through nextSpanTransition, and a
 * CompositionLocal default yields null. The platform TextClassifier is asked for a smart-selection
 * suggestion, a per-frame step drives accessibility scrolling, and the annotated range under a
 * tapped offset is looked up.
 */
package unnamed

import android.os.Build
import android.text.BoringLayout
import android.text.Spanned
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.ui.text.AnnotatedString
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Compose text's getTextDirectionHeuristic. */
object TextDirections {
    @JvmStatic
    fun getTextDirectionHeuristic(textDirection: Int): TextDirectionHeuristic = when (textDirection) {
        0 -> TextDirectionHeuristics.LTR
        1 -> TextDirectionHeuristics.RTL
        2 -> TextDirectionHeuristics.FIRSTSTRONG_LTR
        3 -> TextDirectionHeuristics.FIRSTSTRONG_RTL
        4 -> TextDirectionHeuristics.ANYRTL_LTR
        5 -> TextDirectionHeuristics.LOCALE
        else -> TextDirectionHeuristics.FIRSTSTRONG_LTR
    }
}

/** Compose's BoringLayoutFactory33.isBoring (API 33 overload with a direction heuristic). */
object BoringLayoutFactory33 {
    @JvmStatic
    fun isBoring(text: CharSequence, paint: TextPaint, dir: TextDirectionHeuristic): BoringLayout.Metrics? =
        if (Build.VERSION.SDK_INT >= 33) BoringLayout.isBoring(text, paint, dir, true, null) else null
}

/** Compose text's Spanned.hasSpan(Class). */
object SpannedExtensions {
    @JvmStatic
    fun hasSpan(spanned: Spanned, type: Class<*>): Boolean =
        spanned.nextSpanTransition(-1, spanned.length, type) != spanned.length
}

// Text input session: the CompositionLocal of a chained text-input interceptor.

/** A CompositionLocal's default factory; kind 16 gives null. */
class LocalDefault(@JvmField val kind: Int) : () -> Any? {
    override fun invoke(): Any? = null
}

// Smart selection and the accessibility scroll.

/** Asks the owner's TextClassifier for the selection it suggests around `range`: a PackedRange, or null. */
class SuggestSelectionLambda(
    @JvmField val range: Long,
    completion: Continuation<*>?,
    @JvmField val owner: PlatformSelectionBehaviors,
    @JvmField val text: CharSequence,
) : Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? {
        // range holds start in its high 32 bits and end in its low 32; for example, start 3 and
        // end 7 pack as 0x0000000300000007.
        val selection = owner.classifier.suggestSelection(text, (range shr 32).toInt(), range.toInt(), null)
        val start = selection.selectionStartIndex
        val end = selection.selectionEndIndex
        // A negative start or end from the classifier yields null instead of a packed range.
        return if (start < 0 || end < 0) null else PackedRange((start.toLong() shl 32) or end.toLong())
    }
}

/** Runs `block` as the body of the owner's withContext. */
class SuggestSelectionCall(
    @JvmField val owner: PlatformSelectionBehaviors,
    @JvmField val block: SuggestSelectionLambda,
    completion: Continuation<*>?,
    @JvmField val kind: Int,
) : Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? = block(scope, completion)
}

/** Per animation frame: scrolls by the change since the last frame and adds what was consumed. */
class SemanticsScrollBlock(
    @JvmField val state: Ref.FloatRef,
    @JvmField val logic: SourceHolder,
    @JvmField val scope: NestedScrollScope,
    @JvmField val kind: Int,
) :
    (Float, Float) -> Unit {
    override fun invoke(value: Float, velocity: Float) {
        // state holds the part of the animation already applied; for example, state 10 and value
        // 25 give a delta of 15, and if only 12 is consumed the next frame's delta still carries
        // the remaining 3.
        val delta = value - state.element
        // The delta is converted to the scroll axis and direction for scrollBy, and the consumed
        // amount is converted back the same way, so it can be added to state.
        val consumed = logic.applyDirection(logic.toAxisDelta(scope.scrollBy(logic.fromAxisDelta(logic.applyDirection(delta)), 1)))
        state.element += consumed
    }
}

// Link taps on article text.

object AnnotatedRanges {
    /** The annotated range that covers offset, or null. */
    @JvmStatic
    fun rangeAt(source: AnnotatedText, offset: Int): AnnotatedString.Range<Any?>? =
        source.ranges.firstOrNull { offset >= it.start && offset < it.end }
}
