/*
 * Drives ActionDispatcher, which holds a payload and a kind byte and acts as a two-argument
 * function, through each kind it supports. The run helper builds a dispatcher and invokes it, so
 * each test lists kinds, payloads and inputs, then checks the returned value or what the payload
 * objects logged. Composer instances append emitted values, numbers, "end" markers and "skip"
 * entries to log. On the skipping composer an argument of 0 makes a block compose and 2 makes it
 * take the skip path, as the logs show. fn2 and handler wrap plain lambdas as Function2 and
 * Function3, and handler drops its third argument.
 */
package unnamed

import android.graphics.RectF
import androidx.compose.runtime.ComposeNodeLifecycleCallback
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.SheetValue.*
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class ActionDispatcherTest {
    /**
     * A new dispatcher for every call, so no state carries between invocations.
     */
    private fun run(kind: Int, payload: Any?, a: Any?, b: Any?) = ActionDispatcher(payload, kind.toByte()).invoke(a, b)
    private val skipping = Composer(skipping = true)
    private val fn2 = { f: (Any?, Any?) -> Any? -> object : Function2<Any?, Any?, Any?> { override fun invoke(p1: Any?, p2: Any?) = f(p1, p2) } }
    private val handler = { f: (Any?, Any?) -> Any? -> object : Function3<Any?, Any?, Any?, Any?> { override fun invoke(p1: Any?, p2: Any?, p3: Any?) = f(p1, p2) } }

    @Test
    fun kinds0_11_14AndDefaultComposeOrSkip() {
        val t = Transition()
        // Kind 0 composes the renderer and hands the incoming int on, so "content0" is logged.
        run(0, Renderer { c, ch -> c.emit("content$ch") }, skipping, 0)
        // With 2, the renderer is never called and only "skip" appears.
        run(0, Renderer { c, _ -> c.emit("no") }, skipping, 2)
        // Kind 11 logs a fixed number and then "end" around its body.
        run(11, Wrapper(Token()), skipping, 0)
        // Kind 14 skips with 2; with 0 it uses the null payload and throws, as the last assertion
        // shows.
        run(14, null, skipping, 2)
        run(29, t, skipping, 0)
        // Kind 29 logs the transition itself when it composes and "skip" otherwise.
        run(29, t, skipping, 2)
        assertEquals(listOf("content0", "skip", -1569812260, "end", "skip", t, "skip"), skipping.log)
        assertThrows(NullPointerException::class.java) { run(14, null, skipping, 0) }
    }

    @Test
    fun kinds6_12_19_23RestartWithForcedFlag() {
        val f = { c: Composer, ch: Int -> c.emit(ch) }
        // Each of these kinds ignores the 0 it is given and calls its block with 1, so four 1s are
        // logged even on a skipping composer.
        listOf(6 to ChildUpdater(f), 12 to BoxUpdater(f), 19 to Container(f), 23 to PopupLayout(f)).forEach { run(it.first, it.second, skipping, 0) }
        assertEquals(listOf(1, 1, 1, 1), skipping.log)
    }

    @Test
    fun kind1ScrollsTheNodeInItsScope() {
        lateinit var node: ScrollableNode
        // The node gets the runBlocking scope, and kind 1 returns true, passing the two floats on
        // as the scroll offset.
        runBlocking { node = ScrollableNode(this); assertEquals(true, run(1, node, 3f, 4f)) }
        // Checked after runBlocking returns, when any coroutine it launched has finished.
        assertEquals(Offset(3f, 4f), node.scrolled)
    }

    @Test
    fun kind2LaysOutTheDialogContentWithRememberedSemantics() {
        val c = Composer()
        val state = mutableStateOf(fn2 { p, _ -> (p as Composer).emit("content") })
        run(2, state, c, 0)
        // Two compositions with the same state show whether the semantics lambda is reused.
        run(2, state, c, 0)
        // Log order: a Chain with one Semantics element, then the content, then the second pass's
        // Chain.
        val sem = (c.log[0] as Chain).elements.single() as Semantics
        assertEquals("content", c.log[1])
        assertSame(sem.properties, ((c.log[2] as Chain).elements.single() as Semantics).properties)
        val config = SemanticsConfiguration().also { sem.properties(it) }
        // The semantics are not merged, and they mark the node as a dialog.
        assertTrue(!sem.merge && SemanticsProperties.IsDialog in config)
    }

    @Test
    fun kind3TestsOverlapOrCenter() {
        val a = RectF(0f, 0f, 10f, 10f)
        val b = RectF(8f, 8f, 20f, 20f)
        // a and b overlap only in the 8..10 corner. Strategy 11 accepts that overlap. Strategy 0
        // rejects it because neither centre, (5, 5) or (14, 14), lies in the other rect, but
        // accepts a with the 6 by 6 rect, since each contains the other's centre.
        assertEquals(listOf(true, false, true), listOf(run(3, TextInclusionStrategy(11), a, b), run(3, TextInclusionStrategy(0), a, b), run(3, TextInclusionStrategy(0), a, RectF(0f, 0f, 6f, 6f))))
    }

    @Test
    fun kind4ReplacesTheHighlightPositions() {
        val flow = MutableStateFlow<Any?>(Highlight("t", listOf(1), "red", "tag", 0, 0))
        val editor = Editor(MutableValue(flow))
        // Kind 4 writes the two ints into the last two Highlight fields and stores the new
        // Highlight back in the flow.
        run(4, editor, 3, 7)
        assertEquals(Highlight("t", listOf(1), "red", "tag", 3, 7), flow.value)
        flow.value = "other"
        // A value that is not a Highlight is left unchanged.
        run(4, editor, 1, 2)
        assertEquals("other", flow.value)
    }

    @Test
    fun kinds5And16SaveWhatPasses() {
        // Kind 5 returns the long when the filter accepts it and null otherwise.
        assertEquals(listOf(5L, null), listOf(run(5, Filter { it > 0 }, null, 5L), run(5, Filter { it > 0 }, null, -1L)))
        val save = fn2 { _, v -> v }
        val scope = SaveScope { it !is Thread }
        // Kind 16 saves the list item by item, keeping nulls.
        assertEquals(listOf("a", null), run(16, save, scope, listOf("a", null)))
        // An empty list saves to null.
        assertNull(run(16, save, scope, emptyList<Any>()))
        // A scope built with null lets even a Thread through.
        assertEquals(1, (run(16, save, SaveScope(null), listOf(Thread())) as List<*>).size)
        val e = assertThrows(IllegalArgumentException::class.java) { run(16, save, scope, listOf("a", Thread())) }
        // A rejected item fails with its index in the message.
        assertTrue(e.message!!.startsWith("item at index 1 can't be saved"))
    }

    @Test
    fun kind7MaterializesComposedElements() {
        val composed = ComposedModifier(handler { m, _ -> (m as Modifier).then(Padding(2f)) })
        val acc = Modifier.then(Padding(1f))
        // A ComposedModifier is expanded by its factory and then appended to the accumulated
        // chain; a plain element is appended as is.
        assertEquals(Chain(listOf(Padding(1f), Padding(2f))), run(7, Composer(), acc, composed))
        assertEquals(Chain(listOf(Padding(1f), Padding(3f))), run(7, Composer(), acc, Padding(3f)))
    }

    @Test
    fun kind8ReleasesForgetsAndDisposes() {
        val n = RememberEventDispatcher()
        val both = object : ComposeNodeLifecycleCallback, RememberObserverHolder { override fun onReuse() {}; override fun onDeactivate() {}; override fun onRelease() {} }
        var disposed = 0
        run(8, n, 0, both)
        // A holder that is also a lifecycle callback lands in releasing, leaving and forgotten; a
        // recompose scope is disposed exactly once.
        run(8, n, 1, RecomposeScopeImpl { disposed++ })
        assertTrue((n.releasing as ObserverSet).set.contains(both))
        assertEquals(listOf(both), (n.leaving as MutableVector<*>).asMutableList().toList())
        assertEquals(listOf(both, 1), n.forgotten + disposed)
    }

    @Test
    fun kinds9And10ComposeLabelAndOptionalSlot() {
        val p = SlotParams()
        assertEquals("Label", run(9, TextHolder("Label"), skipping, 0))
        run(10, Slot(null, null), skipping, 0)
        run(10, Slot(handler { a, c -> (c as Composer).emit(a) }, p), skipping, 0)
        run(10, Slot(null, null), skipping, 2)
        // Kind 9 returns the text and logs a number and "end"; every composing kind 10 call does
        // the same, and the slot version logs its params in between. An argument of 2 gives only
        // "skip".
        assertEquals(listOf(666084174, "end", 1117801240, "end", 590247433, p, "end", "skip"), skipping.log)
    }

    @Test
    fun kinds13_17_26HandleDragCallbacks() {
        val drag = Ref.FloatRef()
        val sink = Ref.LongRef()
        val channel = Channel<Long>(1)
        val changes = List(3) { PointerInputChange(PointerId(0), 0, Offset.Zero, true, 0, Offset.Zero, true, false) }
        run(13, drag, changes[0], 2.5f)
        run(17, Sender(channel), changes[1], Offset(9L))
        // Kind 13 puts the drag amount in the float ref, kind 17 sends the offset's packed value
        // to the channel, and kind 26 stores it in the long ref; only 13 and 26 consume the
        // change.
        run(26, sink, changes[2], Offset(42L))
        assertEquals(listOf(2.5f, 9L, 42L), listOf(drag.element, channel.tryReceive().getOrNull(), sink.element))
        assertEquals(listOf(true, false, true), changes.map { it.isConsumed })
    }

    @Test
    fun kind15KeepsFirstAndLastCandidates() {
        val a = Candidates()
        val b = Candidates()
        val ms = listOf(Movable(5f), Movable(3f), Movable(8f))
        ms.forEach { run(15, it, a, b) }
        assertEquals(listOf(ms[0], ms[1], ms[1]), a.members + a.current)
        // Both collections take the first Movable (5f); a then holds the smallest (3f) as current,
        // and b holds the largest (8f).
        assertEquals(listOf(ms[0], ms[2], ms[2]), b.members + b.current)
    }

    @Test
    fun kind18ShowsTheSettingsTitle() {
        val c = Composer(RuntimeEnvironment.getApplication(), skipping = true)
        val route = Route {}
        run(18, route, c, 0)
        run(18, route, c, 2)
        // Composing logs the route, the "Settings" title and a padding of 24, and passing 2 skips.
        assertEquals(listOf(Triple(route, "Settings", Chain(listOf(Padding(24f)))), "skip"), c.log)
    }

    @Test
    @Suppress("INVISIBLE_REFERENCE")
    fun kind20ComputesSheetAnchorsAndTarget() {
        // Only the maximum height of 1000 matters here.
        val max = Constraints(androidx.compose.ui.unit.Constraints(maxHeight = 1000).value)
        fun settle(v: SheetValue, h: Int, skip: Boolean = false) = run(20, SheetState(skip, AnchoredDraggableState(mutableStateOf(v))), IntSize(0, h), max) as Pair<*, *>
        fun positions(s: Pair<*, *>) = listOf(Hidden, PartiallyExpanded, Expanded).map { (s.first as Anchors).anchors.positionOf(it) }
        val tall = settle(PartiallyExpanded, 800)
        // For an 800-tall sheet: hidden at 1000, partially expanded at half height 500, expanded
        // at 1000 - 800 = 200.
        assertEquals(listOf(1000f, 500f, 200f), positions(tall))
        assertEquals(PartiallyExpanded, tall.second)
        val short = settle(PartiallyExpanded, 300)
        // A 300-tall sheet has no partial anchor (NaN) and is expanded at 1000 - 300 = 700, so the
        // requested PartiallyExpanded becomes Expanded.
        assertEquals(listOf(1000f, Float.NaN, 700f), positions(short))
        assertEquals(Expanded, short.second)
        // Skipping partial expansion also drops its anchor.
        assertEquals(Float.NaN, positions(settle(Expanded, 800, skip = true))[1], 0f)
        // A zero-height sheet, or one already hidden, targets Hidden.
        assertEquals(listOf(Hidden, Hidden, Hidden), listOf(settle(Expanded, 0).second, settle(PartiallyExpanded, 0).second, settle(Hidden, 800).second))
    }

    @Test
    fun kind21SelectsAllByDirection() {
        val sel = TextSelection(TextState(TextSnapshot(TextContent("hello"))))
        // Over the five-character text, Transform(true) selects all reversed as 5..0 and false
        // forward as 0..5.
        assertEquals(listOf(TextRange(5, 0), TextRange(0, 5)), listOf(run(21, Transform(true), sel, false), run(21, Transform(false), sel, false)))
    }

    @Test
    fun kind22NotifiesSubscribersOfChangedStates() {
        val cache = Cache()
        val fired = mutableListOf<Int>()
        val states = List(10) { Any() }
        states.forEachIndexed { i, s -> cache.table.put(s, Subscriber { fired += i }) }
        run(22, cache, setOf(states[1], states[9]), null)
        run(22, cache, setOf(Any()), null)
        // Only subscribers keyed by a changed state fire; an unknown state fires none.
        assertEquals(listOf(1, 9), fired.sorted())
    }

    @Test
    fun kind24RecordsInvalidationsAndResumesTheLoop() {
        val read = StateObjectImpl { true }
        val unread = StateObjectImpl { false }
        val plain = Any()
        val t = Recomposer()
        var resumed = false
        t.workContinuation = Session(Continuation(EmptyCoroutineContext) { resumed = true })
        // Read states and objects that are not state objects are recorded; the unread state is
        // dropped, and the waiting work continuation is resumed.
        run(24, t, setOf(read, unread, plain), null)
        assertEquals(setOf(read, plain), t.snapshotInvalidations.set.asSet().toSet())
        assertTrue(resumed)
        val scatter = ObserverSet().apply { add(read); add(unread) }
        val t2 = Recomposer()
        // A scatter set is unpacked the same way.
        run(24, t2, ScatterSetWrapper(scatter), null)
        // Once the recomposer is Inactive, further changes are not recorded.
        t2._state.value = Recomposer.State.Inactive
        run(24, t2, setOf(plain), null)
        assertEquals(setOf(read), t2.snapshotInvalidations.set.asSet().toSet())
    }

    @Test
    fun kind25ChecksTheEmittingCoroutine() {
        val job = Job()
        val name = CoroutineName("c")
        val ctx = job + name
        // Folds each context element through kind 25, starting from a count of 0.
        val fold = { c: CoroutineContext -> c.fold(0) { n, e -> run(25, Counter(ctx), n, e) as Int } }
        // The same job and name give 2, also when the context is wrapped in Scoped.
        assertEquals(listOf(2, 2), listOf(fold(ctx), fold(Scoped(ctx) + name)))
        // A different name makes the result negative.
        assertTrue(fold(CoroutineName("d") + job) < 0)
        val e = assertThrows(IllegalStateException::class.java) { fold(Job() + name) }
        // A different Job fails with the flow invariant message.
        assertTrue(e.message!!.startsWith("Flow invariant is violated"))
    }

    @Test
    fun kind27ShowsTheSettledGallery() {
        val ctx = RuntimeEnvironment.getApplication()
        val w = Window()
        val anchors = AnchorSet()
        val anchor = Anchor()
        run(27, Gallery(Pair(anchors, anchor), true), w, ctx)
        assertEquals(listOf(ctx, false, anchors, anchor, true), w.shown!!.take(5))
        run(27, Gallery(null, false), w, ctx)
        // The window receives the context, false, the anchor pair split into its two parts, and
        // the gallery's flag; a null pair gives two nulls.
        assertEquals(listOf(ctx, false, null, null, false), w.shown!!.take(5))
    }

    @Test
    fun kind28OrdersNodesInReadingOrder() {
        val root = LayoutCoordinates(0f, 0f, 100, 100)
        fun cmp(a: LayoutCoordinates, b: LayoutCoordinates) = run(28, root, Selectable(a), Selectable(b))
        // Tops 0 and 2 count as one line, so the box further right comes later.
        assertEquals(1, cmp(LayoutCoordinates(20f, 0f, 10, 10), LayoutCoordinates(0f, 2f, 10, 10)))
        assertEquals(-1, cmp(LayoutCoordinates(50f, 0f, 10, 10), LayoutCoordinates(0f, 30f, 10, 10)))
        // With tops 30 apart, the upper box comes first whatever its x.
        assertEquals(1, cmp(LayoutCoordinates(0f, 30f, 10, 10), LayoutCoordinates(50f, 0f, 10, 10)))
    }
}
