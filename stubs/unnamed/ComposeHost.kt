// Stands in for Compose's Composer (as ActionDispatcher calls it), Modifier chains, elements and
// Modifier.Node, a ScrollableNode and LayoutCoordinates: each records what is composed, skipped,
// emitted or scrolled, and computes positions.
package unnamed

import android.content.Context
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

/** A Composer that logs group keys, "end", "skip" and emitted nodes; skipping when nothing changed. */
class Composer(@JvmField val context: Context? = null, @JvmField var skipping: Boolean = false) {
    @JvmField val log = mutableListOf<Any?>()
    private var slot: Any? = Empty

    fun shouldExecute(changedBit: Int, paramsChanged: Boolean) = paramsChanged || !skipping
    fun skipToGroupEnd() { log.add("skip") }
    /**
     * One slot serves every remember call here, while Compose's slot table keeps one per call
     * site.
     */
    fun rememberedValue() = slot
    fun updateRememberedValue(value: Any?) { slot = value }
    fun startReplaceGroup(key: Int) { log.add(key) }
    fun endReplaceGroup(changed: Boolean) { log.add("end") }
    fun emit(node: Any?) { log.add(node) }

    companion object {
        /** The value of a slot nothing was remembered in. */
        @JvmField val Empty = Any()
    }
}

/** A modifier: its chain of elements; then appends. */
interface Modifier {
    val elements: List<Modifier> get() = listOf(this)
    fun then(other: Modifier): Modifier = Chain(elements + other.elements)

    /** The empty Modifier. */
    companion object : Modifier {
        override val elements get() = emptyList<Modifier>()
    }

    /** Modifier.Node: the base of a modifier node, attached or not; its node (DelegatableNode's) is itself. */
    abstract class Node {
        var isAttached = false
        val node: Node get() = this
    }

    /** Modifier.Element: a single element of a chain. */
    interface Element : Modifier
}
data class Chain(override val elements: List<Modifier>) : Modifier

/** ComposedModifier: its factory (Modifier, Composer, changed) -> Modifier. */
class ComposedModifier(@JvmField val factory: Function3<Any?, Any?, Any?, Any?>) : Modifier.Element
data class Semantics(val merge: Boolean, val properties: Function1<Any?, Any?>) : Modifier.Element
data class Padding(val all: Float) : Modifier.Element

/** ScrollableNode: its coroutine scope and how far its ScrollingLogic's semanticsScrollBy has scrolled it. */
class ScrollableNode(val coroutineScope: CoroutineScope) {
    var scrolled = Offset.Zero
    /**
     * Adds the whole offset at once, while Compose animates a semantics scroll over frames.
     */
    suspend fun semanticsScrollBy(offset: Offset) { scrolled += offset }
}

/** LayoutCoordinates of a box at (x, y) in the root, of size (w, h); positions and the size are packed. */
class LayoutCoordinates(val x: Float, val y: Float, val w: Int, val h: Int) {
    fun localPositionOf(sourceCoordinates: LayoutCoordinates, relativeToSource: Long): Long =
        (Offset(sourceCoordinates.x - x, sourceCoordinates.y - y) + Offset(relativeToSource)).packedValue
    val size: Long get() = w.toLong() shl 32 or h.toLong()
}
