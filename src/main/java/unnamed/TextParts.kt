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

/** Throws IllegalStateException(message) (a failed requirement). */
fun throwIllegalStateException(message: String): Nothing = error(message)

// Text input session: the CompositionLocal of a chained text-input interceptor.

/** A static CompositionLocal key with its default factory. */
class LocalKey(@JvmField val defaultFactory: LocalDefault, @JvmField val kind: Int)

/** A CompositionLocal's default factory; kind 16 gives null. */
class LocalDefault(@JvmField val kind: Int) : () -> Any? {
    override fun invoke(): Any? = null
}

typealias TextInputSessionFunction = suspend TextInputOwnerView.() -> Nothing
typealias TextInputSessionBlock = TextInputSessionFunction

// Smart selection and the accessibility scroll.

/** Compose TextRange packed in a Long (start high, end low). */
class nq2(@JvmField val a: Long) {
    companion object {
        @JvmStatic
        fun b(range: Long): Boolean = (range shr 32).toInt() == range.toInt()

        @JvmStatic
        fun a(range: Long, other: Long): Boolean = range == other
    }
}

/** withContext(context, block) for a compiled suspend lambda object. */
suspend fun nx0.L(context: CoroutineContext, block: Function2<CoroutineScope, Continuation<Any?>, Any?>): Any? =
    withContext(context, block.asSuspend<Any?>())

/** Asks ms1's TextClassifier for the selection it suggests around `range`: an nq2, or null. */
class ls1(
    @JvmField val range: Long,
    completion: Continuation<*>?,
    @JvmField val owner: ms1,
    @JvmField val text: CharSequence,
) : Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? {
        val selection = owner.classifier.suggestSelection(text, (range shr 32).toInt(), range.toInt(), null)
        val start = selection.selectionStartIndex
        val end = selection.selectionEndIndex
        return if (start < 0 || end < 0) null else nq2((start.toLong() shl 32) or end.toLong())
    }
}

/** Runs `block` as the body of ms1's withContext. */
class ng(
    @JvmField val owner: ms1,
    @JvmField val block: ls1,
    completion: Continuation<*>?,
    @JvmField val kind: Int,
) : Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? = block(scope, completion)
}

/** Ref.FloatRef. */
class oz1 {
    @JvmField var a = 0f
}

/** Per animation frame: scrolls by the change since the last frame and adds what was consumed. */
class m0(@JvmField val state: oz1, @JvmField val logic: SourceHolder, @JvmField val scope: w52, @JvmField val kind: Int) :
    (Float, Float) -> Unit {
    override fun invoke(value: Float, velocity: Float) {
        val delta = value - state.a
        val consumed = logic.applyDirection(logic.toAxisDelta(scope.scrollBy(logic.fromAxisDelta(logic.applyDirection(delta)), 1)))
        state.a += consumed
    }
}

// Link taps on article text.

object AnnotatedRanges {
    /** The annotated range that covers offset, or null. */
    @JvmStatic
    fun rangeAt(source: sb0, offset: Int): AnnotatedString.Range<Any?>? =
        source.ranges.firstOrNull { offset >= it.start && offset < it.end }
}
