// Stands in for Compose's Composer (as ActionDispatcher calls it), Modifier chains and elements,
// a consumed PointerInputChange (DrawScope), a scrollable node (Scene) and LayoutCoordinates (Frame):
// each records what is composed, skipped, emitted, consumed or scrolled, and computes positions.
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
    fun rememberedValue() = slot
    fun updateRememberedValue(value: Any?) { slot = value }
    fun startReplaceGroup(key: Int) { log.add(key) }
    fun endReplaceGroup(changed: Boolean) { log.add("end") }
    fun emit(node: Any?) { log.add(node) }

    /** The value of a slot nothing was remembered in. */
    object Empty
}

/** A modifier: its chain of elements; then appends. */
interface Modifier {
    val elements: List<Modifier> get() = listOf(this)
    fun then(other: Modifier): Modifier = Chain(elements + other.elements)

    /** The empty Modifier. */
    companion object : Modifier {
        override val elements get() = emptyList<Modifier>()
    }
}
interface ModifierElement : Modifier
data class Chain(override val elements: List<Modifier>) : Modifier

/** ComposedModifier: its factory (Modifier, Composer, changed) -> Modifier. */
class ComposedModifier(@JvmField val factory: Function3<Any?, Any?, Any?, Any?>) : ModifierElement
data class Semantics(val merge: Boolean, val properties: Function1<Any?, Any?>) : ModifierElement
data class Padding(val all: Float) : ModifierElement

/** A PointerInputChange: flush consumes it. */
class DrawScope {
    var consumed = false
    fun flush() { consumed = true }
}

/** A scrollable node: its coroutine scope and how far it has scrolled. */
class Scene(private val scope: CoroutineScope) {
    var scrolled = Offset.Zero
    fun coroutineScope() = scope
    suspend fun scrollBy(offset: Offset) { scrolled += offset }
}

/** LayoutCoordinates of a box at (x, y) in the root, of size (w, h). */
class Frame(val x: Float, val y: Float, val w: Int, val h: Int) {
    fun offset(source: Frame, local: Long): Long = (Offset(source.x - x, source.y - y) + Offset(local)).packedValue
    fun packedSize(): Long = w.toLong() shl 32 or h.toLong()
}
