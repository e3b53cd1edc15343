/*
 * Supporting types for ActionDispatcher's kinds: small holders that mirror pieces of the Compose
 * runtime, semantics, text and the Material3 sheet, plus helpers that emit to a Composer. Most are
 * plain carriers with @JvmField fields, so callers read them directly. The ones with logic are the
 * candidate ordering in Sorter, the collecting of subscribers in Collector, Recomposer's one-time
 * hand-over of its work continuation and the lookup of a job's parent through ParentReader. The
 * composition helpers record what they show by calling composer.emit.
 */
package unnamed

import android.content.Context
import android.graphics.RectF
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collection.mutableVectorOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.dialog
import androidx.compose.ui.text.TextRange
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// What ActionDispatcher's kinds call.

/** The scrollBy(x, y) semantics action's coroutine: scrolls the node by (x, y). */
class ScrollByCoroutine(val node: ScrollableNode, val x: Float, val y: Float, completion: Continuation<Any?>?) : Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * Packs x and y into one Offset for the node's semantics scroll and suspends until that scroll
     * returns.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? = callSuspend(p2) { node.semanticsScrollBy(Offset(x, y)) }
}

/** A composable entry: its content, called with the changed flags and the composer. */
open class ChildUpdater(val content: (Composer, Int) -> Unit) {
    /**
     * The argument order flips: update takes (changed, composer), while content takes (composer,
     * changed).
     */
    fun update(changed: Int, composer: Composer) = content(composer, changed)
}
class BoxUpdater(content: (Composer, Int) -> Unit) : ChildUpdater(content)
class Container(content: (Composer, Int) -> Unit) : ChildUpdater(content)
class Renderer(content: (Composer, Int) -> Unit) : ChildUpdater(content) {
    fun compose(changed: Int, composer: Composer) = update(changed, composer)
}

/** Shared lambdas: kind 15 is the semantics block { dialog() }, kind 4 the contentType { null }. */
class Factory(val kind: Byte) : Function1<Any?, Any?> {
    /**
     * Every kind other than 15 gives null, not only kind 4; kind 15 needs a
     * SemanticsPropertyReceiver argument.
     */
    override fun invoke(p1: Any?): Any? = if (kind.toInt() == 15) (p1 as SemanticsPropertyReceiver).dialog() else null
}

/** Modifier.semantics(mergeDescendants, properties). */
object SemanticsModifier {
    /**
     * Appends a Semantics element after the modifier's existing elements.
     */
    @JvmStatic
    fun semantics(modifier: Modifier, merge: Boolean, properties: Function1<Any?, Any?>): Modifier = modifier.then(Semantics(merge, properties))
}

/** The Android dialog's layout (DialogLayout): a node with the modifier, then its content. */
object AndroidDialog {
    @JvmStatic
    fun DialogLayout(modifier: Modifier, content: Function2<Any?, Any?, Any?>, composer: Composer, changed: Int) {
        // The modifier is emitted before content runs, so it comes first in what the composer
        // records.
        composer.emit(modifier)
        // Content always gets changed flags of 0, whatever the caller passed.
        content.invoke(composer, 0)
    }
}

/** Compose's materialize: composed elements replaced by what their factories give. */
object ComposedModifiers {
    /**
     * Folds from the empty Modifier, handing the result so far and each element to
     * ActionDispatcher kind 7, whose result must be a Modifier.
     */
    @JvmStatic
    fun materialize(composer: Composer, modifier: Modifier): Modifier =
        modifier.elements.fold<Modifier, Modifier>(Modifier) { acc, e -> ActionDispatcher(composer, 7).invoke(acc, e) as Modifier }
}

/** TextInclusionStrategy: kind 11 any overlap (AnyOverlap), otherwise the center inside (ContainsCenter). */
class TextInclusionStrategy(@JvmField val kind: Int)

object Rects {
    /**
     * Copies the left, top, right and bottom edges of the RectF into a Compose Rect.
     */
    @JvmStatic
    fun toBounds(r: RectF) = Bounds(Rect(r.left, r.top, r.right, r.bottom))
}

/** Compose's geometry Rect with its Offsets packed. */
class Bounds(val rect: Rect) {
    /**
     * Compose's overlaps is strict, so rects that only share an edge do not overlap.
     */
    fun overlaps(other: Bounds) = rect.overlaps(other.rect)
    /**
     * Left and top edges count as inside, right and bottom do not: for (0,0,10,10), the point
     * (0,0) is in and (10,5) is out.
     */
    fun contains(offset: Long) = rect.contains(Offset(offset))
    /**
     * Gives the center as packed Offset bits; for (0,0,10,4) that is (5,2).
     */
    fun center(): Long = rect.center.packedValue
}

/** The article editor: its UI state flow, holding a Highlight while one is edited. */
class Editor(@JvmField val holder: MutableValue)

/** A MutableStateFlow: set(expected, value) sets it (compareAndSet when expected is given). */
class MutableValue(val flow: MutableStateFlow<Any?>) {
    fun getValue() = flow.value
    fun set(expected: Any?, value: Any?) = flow.updateState(expected, value)
}

data class Highlight(
    @JvmField val text: String, @JvmField val ranges: List<Any?>, @JvmField val color: String, @JvmField val tag: String,
    @JvmField val start: Int, @JvmField val end: Int,
)

fun interface Filter {
    fun accept(value: Long): Boolean
}

object Filters {
    @JvmStatic
    fun accept(filter: Filter, value: Long) = filter.accept(value)
}

/** The SaverScope of rememberSaveable: the registry's canBeSaved. */
class SaveScope(@JvmField val validator: Validator?)

fun interface Validator {
    fun canBeSaved(value: Any): Boolean
}

/** Compose's RememberEventDispatcher on removal: node callbacks to release and leaving, observers to forget. */
class RememberEventDispatcher {
    @JvmField var releasing: Any? = null
    @JvmField val leaving: Any = mutableVectorOf<Any>()
    @JvmField val forgotten = mutableListOf<RememberObserverHolder>()
    fun forgetting(instance: RememberObserverHolder) { forgotten.add(instance) }
}

object EmptySet {
    @JvmField val EMPTY = ObserverSet()
}

/** Compose's RememberObserverHolder: a remembered observer, forgotten when its slot is removed. */
interface RememberObserverHolder

/** RecomposeScopeImpl: a recompose scope, released when its slot is removed. */
fun interface RecomposeScopeImpl {
    fun release()
}

class TextHolder(@JvmField val text: String)
/** An optional content slot: its composable (params, composer, changed) and its params. */
class Slot(@JvmField val handler: Any?, @JvmField val params: Any?)
class SlotParams
class Token
class Wrapper(@JvmField val value: Token?)

/** A candidate with its place in reading order. */
class Movable(@JvmField val position: Float)

/** The best candidate so far and every candidate that was best in turn. */
class Candidates {
    /**
     * Null until the first candidate is accepted.
     */
    @JvmField var current: Any? = null
    @JvmField val members = mutableListOf<Any?>()
}

enum class Placement { PREPEND, APPEND }

object Sorter {
    /** True when there is no current candidate, or movable lies before it (PREPEND) or after it (APPEND). */
    @JvmStatic
    fun canInsert(movable: Movable, current: Any?, placement: Placement): Boolean {
        // A null current means there is no best yet, so any candidate is accepted.
        val candidate = current as Movable? ?: return true
        // The comparisons are strict, so an equal position never replaces the current one. With
        // the current one at 5, a movable at 3 passes for PREPEND and fails for APPEND.
        return if (placement == Placement.PREPEND) movable.position < candidate.position else movable.position > candidate.position
    }
}

/** Hands drag offsets on to a channel. */
class Sender(val channel: SendChannel<Long>) {
    /**
     * trySend never suspends; when the channel is full or closed, the offset is dropped.
     */
    fun send(offset: Long) { channel.trySend(offset) }
}

/** The settings screen's way back. */
fun interface Route {
    fun back()
}

object Strings {
    @JvmStatic
    fun stringResource(id: Int, composer: Composer): String = composer.context!!.getString(id)
}

object Dimens {
    /**
     * Appends Padding(all) after the modifier's elements.
     */
    @JvmStatic
    fun padding(modifier: Modifier, all: Float): Modifier = modifier.then(Padding(all))
}

/** The settings screen's title bar: the title with the way back, in the modifier. */
object TitleBar {
    @JvmStatic
    fun show(route: Route, title: String, modifier: Modifier, color: Long, composer: Composer, changed: Int, defaults: Int) {
        // The composer records the route, title and modifier as one Triple.
        composer.emit(Triple(route, title, modifier))
    }
}

/** Material3's SheetValue, in its declared order. */
enum class SheetValue { Hidden, Expanded, PartiallyExpanded }

/** Material3's AnchoredDraggableState: its target value and its offset, each in a state. */
class AnchoredDraggableState(@JvmField val targetValueState: MutableState<Any?>, @JvmField val offsetState: MutableFloatState = mutableFloatStateOf(Float.NaN))
/** A bottom sheet's state: whether it skips the half-height anchor, its anchors and its offset animation. */
class SheetState(
    @JvmField val skipPartial: Boolean,
    @JvmField val anchoredDraggableState: AnchoredDraggableState?,
    @JvmField val animation: AnimatedValue? = null,
) {
    /** A sheet whose anchored offset is [offset]. */
    constructor(offset: Float) : this(false, AnchoredDraggableState(mutableStateOf(null), mutableFloatStateOf(offset)))
}

/** A boxed Compose Constraints; getMaxHeight gives the max height of a constraints value. */
class Constraints(@JvmField val value: Long) {
    companion object {
        /**
         * Decodes the packed Long through Compose's Constraints; a value with no height bound
         * gives Constraints.Infinity.
         */
        @JvmStatic
        fun getMaxHeight(value: Long): Int = androidx.compose.ui.unit.Constraints(value).maxHeight
    }
}

/** The sheet's DraggableAnchors. */
class Anchors(map: Map<SheetValue, Float>) {
    /**
     * Each map entry becomes one anchor at its position, so an empty map gives no anchors.
     */
    @JvmField val anchors: DraggableAnchors<SheetValue> = DraggableAnchors { map.forEach { (k, v) -> k at v } }
}

class Transform(@JvmField val reverse: Boolean)

class TextContent(@JvmField val text: CharSequence)
class TextSnapshot(@JvmField val content: TextContent)
class TextState(@JvmField val snapshot: TextSnapshot)

/** A text field's selection: select(start, end) sets and gives it. */
class TextSelection(@JvmField val state: TextState) {
    /**
     * Starts as the collapsed range at 0.
     */
    var selection = TextRange.Zero
    /**
     * TextRange keeps the order given, so select(5, 2) stores a reversed range; a negative start
     * or end throws.
     */
    fun select(start: Int, end: Int): Any = TextRange(start, end).also { selection = it }
}

/** The owner of snapshot subscriptions: a table of state object to Subscriber. */
class Cache {
    @JvmField val lock = Any()
    @JvmField val table = HashTable()
}

fun interface Subscriber {
    fun onChanged(value: Any?)
}

/** Kind 11: adds the Subscriber of a changed state object to the list in holder.element. */
class Collector(val changed: Set<*>, val cache: Cache, val holder: Ref.ObjectRef<Any?>, val kind: Byte) : Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(state: Any?): Any? {
        // The list is made on the first match, so holder.element stays null while no changed state
        // comes in; two matched states give two entries, in call order.
        if (state in changed) ((holder.element ?: ArrayList<Any?>().also { holder.element = it }) as MutableList<Any?>).add(cache.table.map[state])
        return Unit
    }
}

/** The Recomposer: its state, invalidated objects, and the work loop waiting for them (deriveStateLocked hands it over). */
class Recomposer {
    @JvmField val stateLock = Any()
    /**
     * Starts as Idle.
     */
    @JvmField val _state = MutableStateFlow(State.Idle)
    @JvmField val snapshotInvalidations = ObserverSet()
    @JvmField var workContinuation: Session? = null
    /**
     * Gives the waiting continuation and clears the field, so each continuation is handed over
     * once and a second call gives null.
     */
    fun deriveStateLocked(): Any? = workContinuation.also { workContinuation = null }

    /** Recomposer.State, in its declared order. */
    enum class State { ShutDown, ShuttingDown, Inactive, InactivePendingWork, Idle, PendingWork }
}

/** ScatterSetWrapper: a Set over an ObserverSet. */
class ScatterSetWrapper(@JvmField val set: ObserverSet) : Set<Any?> by set.set.asSet()

/** StateObjectImpl: isReadIn(reader). */
fun interface StateObjectImpl {
    fun isReadIn(reader: Int): Boolean
}

/** The work loop's continuation, resumed with Unit. */
class Session(val continuation: Continuation<Unit>) {
    /** The handler whose queue runs the session's work (CoroutineBody kind 22). */
    lateinit var handler: SessionHandler

    /**
     * Whatever value is passed, the continuation resumes with Unit.
     */
    fun resume(value: Any?) = continuation.resume(Unit)
}

/** SafeCollector: the context it collects in. */
class Counter(@JvmField val context: CoroutineContext)

/** A scope coroutine (kotlinx's ScopeCoroutine is internal): a child of the job in its context. */
@OptIn(InternalCoroutinesApi::class)
open class Scoped(context: CoroutineContext) : AbstractCoroutine<Any?>(context, true, true)

/** Reads a job's parent (JobSupport's parent handle). */
object Atomic {
    @JvmField val UNSAFE = ParentReader()
}

class ParentReader {
    /**
     * job must be a Job or the cast throws; the result is null when the job has no parent, and
     * otherwise the parent wrapped in a JobRef.
     */
    fun getObjectVolatile(job: Any, offset: Long): Any? = (job as Job).parent?.let { JobRef(it) }
}

object ParentField {
    const val OFFSET = 0L
}

class JobRef(private val parent: Job) {
    fun getParent() = parent
}

/** A gallery's sheet: its settled (anchors, value), if any, and whether it is enabled. */
class Gallery(private val settled: Pair<Any?, Any?>?, @JvmField var enabled: Boolean) {
    fun settled() = settled
}

class AnchorSet
class Anchor

/** The gallery's callback with the context it was shown in. */
class Launch(val gallery: Gallery, val context: Context, val kind: Byte)

/** Shows a gallery sheet in the window. */
object Shell {
    @JvmStatic
    fun show(window: Window, context: Context, modal: Boolean, anchors: AnchorSet?, anchor: Anchor?, enabled: Boolean, launch: Launch) {
        // Records the call's arguments, in order, as what the window shows; a later show replaces
        // them.
        window.shown = listOf(context, modal, anchors, anchor, enabled, launch)
    }
}

/** Selectable: its LayoutCoordinates, if placed. */
class Selectable(private val layoutCoordinates: LayoutCoordinates?) {
    fun getLayoutCoordinates() = layoutCoordinates
}

class Transition

/** A composable of (transition, two defaulted slots). */
object TransitionContent {
    /**
     * Only the transition is emitted.
     */
    @JvmStatic
    fun render(transition: Transition, a: Any?, b: Any?, composer: Composer, changed: Int) = composer.emit(transition)
}

/** The window a gallery is shown in: what it shows. */
class Window {
    /**
     * Null until Shell.show runs.
     */
    var shown: List<Any?>? = null
}
