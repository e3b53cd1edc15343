/*
 * Exercises ActionCoroutine, a suspend block whose behaviour is picked by its last integer
 * argument, through sixteen cases under the Robolectric runner. Each test builds the state objects
 * one case needs, then either invokes the block directly with a receiver or launches it as a
 * coroutine, and finally checks what landed in seen or on those state objects. record and
 * collector both append to seen, packed builds the two-float long that the drag and velocity cases
 * read, and settle flushes snapshot writes and yields so launched blocks see them. JUnit creates a
 * new instance for every test, so seen and the drag nodes start fresh in each one.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.graphics.Rect
import android.net.Uri
import androidx.collection.LongObjectMap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.foundation.gestures.DragScope
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.text.style.ResolvedTextDirection.Ltr
import androidx.compose.ui.unit.IntRect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.io.File
import java.nio.file.Files
import java.util.function.Consumer
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.NO_VALUE
import kotlinx.coroutines.flow.internal.DONE
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.DragEvent.*
import kotlin.coroutines.Continuation

@RunWith(RobolectricTestRunner::class)
class ActionCoroutineTest {
    /**
     * Shared sink for every callback in a test; assertions compare its contents in arrival order.
     */
    private val seen = mutableListOf<Any?>()
    private val record: Function1<Any?, Any?> = { seen.add(it) }
    private val collector = object : StreamCollector {
        // Returns Unit rather than a suspension marker, so emit finishes at once and completion is
        // never resumed.
        override fun emit(value: Any?, completion: Continuation<Any?>): Any? = seen.add(value).let { Unit }
    }
    /**
     * Puts x's raw float bits in the high 32 bits and y's in the low 32; the mask keeps y's sign
     * bit from spreading into the high half. For example packed(1f, 2f) is 0x3F800000 shifted up,
     * combined with 0x40000000 below it.
     */
    private fun packed(x: Float, y: Float) = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
    /**
     * Five rounds of apply notifications and yields give a launched block several chances to react
     * to state written outside a snapshot, including reactions that write further state, before
     * the test asserts.
     */
    private suspend fun settle() = repeat(5) { Snapshot.sendApplyNotifications(); yield() }

    @Test
    fun case0SetsTheFlagOrCallsBackOnceTheStateSettles() = runBlocking {
        val shown = mutableStateOf(false)
        val running = mutableStateOf(true)
        val observed: State<Any?> = running
        // When the first state is already true, the block sets shown and returns without waiting.
        ActionCoroutine({ seen.add("dismissed") }, mutableStateOf(true), shown, observed, null, 0)(this)
        assertEquals(true, shown.value)
        // With that state false, the block waits on observed and must not call back while running
        // stays true.
        val job = launch(block = ActionCoroutine({ seen.add("dismissed") }, mutableStateOf(false), shown, observed, null, 0))
        settle()
        assertTrue(seen.isEmpty())
        // Clearing running lets the waiting block finish and fire the dismiss callback exactly
        // once.
        running.value = false
        settle()
        // The timeout turns a block that never completes into a failure instead of a hung test.
        withTimeout(5_000) { job.join() }
        assertEquals(listOf("dismissed"), seen)
    }

    @Test
    fun case1AnimatesToTheTargetThenCallsTheListener() = runBlocking(object : MonotonicFrameClock {
        var t = 0L
        // Each frame advances the clock by 16 ms, so the animation moves forward without a real
        // frame source.
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R) = onFrame(t.also { t += 16_000_000 })
    }) {
        @Suppress("UNCHECKED_CAST")
        val anim = Animatable(0f) as Animatable<Any?, *>
        // snap reaches the target in one frame. Two runs leave only one 5f in seen, so a run made
        // while the value already sits at the target does not notify the listener again.
        repeat(2) { ActionCoroutine(5f, AnimatedValue(anim), mutableStateOf<Any?>(snap<Any?>()), mutableStateOf<Any?>(record), null)(this) }
        assertEquals(5f, anim.value)
        assertEquals(listOf(5f), seen)
    }

    @Test
    fun case2TracksTheListPositionAfterTheFirst() = runBlocking {
        val list = ListScrollState(LazyListState(0, 0))
        val index = mutableIntStateOf(0)
        val offset = mutableIntStateOf(0)
        val moved = mutableStateOf<Any?>(false)
        // Case 2 watches the list position; the first position it reads must not set moved, only
        // later changes.
        val job = launch(block = ActionCoroutine(list, index, offset, moved, null, 2))
        settle()
        assertEquals(false, moved.value)
        // Scrolling to item 3 with offset 7 should be copied into index and offset and flip moved
        // to true.
        list.state.requestScrollToItem(3, 7)
        settle()
        assertEquals(listOf(3, 7, true), listOf(index.intValue, offset.intValue, moved.value))
        // The block keeps watching the list, so it is cancelled rather than joined.
        job.cancel()
    }

    @Test
    fun case3PassesTheCapturedBoundsAsARect() = runBlocking {
        // The captured bounds are 100 wide and 50 tall.
        val handler = ComposeScrollCaptureCallback(IntRect(0, 0, 100, 50))
        ActionCoroutine(handler, null, Rect(10, 20, 30, 80), Consumer<Rect> { seen.add(it) }, null, 3)(this)
        // The requested rect 10,20,30,80 comes back with its bottom cut to the bounds' 50, while
        // left, top and right pass through.
        assertEquals(listOf(Rect(10, 20, 30, 50)), seen)
    }

    private val node = DragGestureNode()
    /**
     * Only onDragStopped matters on this node; case 6 replaces it.
     */
    private val dragNode = DraggableNode { _, _, _ -> null }
    /**
     * The ref already holds DragDelta(1f, 2f), so the loop forwards that delta first, before it
     * reads any channel event.
     */
    private fun dragLoop() = ActionCoroutine(Ref.ObjectRef<Any?>().apply { element = DragDelta(packed(1f, 2f)) }, node, null, 4)

    @Test
    fun case4ForwardsDeltasUntilStoppedOrCancelled() = runBlocking {
        // A plain event, a further delta and a cancel are queued; the loop forwards only deltas
        // and stops at the cancel.
        node.channel!!.events.trySend(DragEvent())
        node.channel!!.events.trySend(DragDelta(packed(3f, 4f)))
        node.channel!!.events.trySend(DragCancelled)
        dragLoop()(record)
        // With no channel, the loop must still end once it has forwarded the ref's delta.
        node.channel = null
        // The loop runs on a daemon thread with a bounded join, so a loop that never returns fails
        // the assertion instead of blocking the test run.
        val detached = thread(isDaemon = true) { runBlocking { dragLoop()(record) } }
        detached.join(5_000)
        assertFalse(detached.isAlive)
        // First run: the ref delta, then the queued delta. Channel-less run: only the ref delta.
        assertEquals(listOf(packed(1f, 2f), packed(3f, 4f), packed(1f, 2f)), seen.map { (it as DragDelta).delta })
    }

    @Test
    fun case5DragsByTheDeltaAlongTheOrientation() = runBlocking {
        val scope = object : DragScope { override fun dragBy(pixels: Float) { seen.add(pixels) } }
        // DragStopped ends the inner drag loop right after the ref's delta.
        node.channel!!.events.trySend(DragStopped(0L))
        // Case 5 passes the orientation's component of each delta to dragBy; vertical picks y, so
        // packed(1f, 2f) gives 2f.
        ActionCoroutine(dragLoop(), dragNode, Orientation.Vertical, null, 5)(scope)
        assertEquals(listOf(2f), seen)
    }

    @Test
    fun case6ReportsTheVelocityAlongTheOrientation() = runBlocking {
        dragNode.onDragStopped = { _, v, _ -> seen.add(v) }
        ActionCoroutine(dragNode, DragStopped(packed(2f, 5f)), Orientation.Vertical, null, 6)(this)
        ActionCoroutine(dragNode, DragStopped(packed(2f, 5f)), Orientation.Horizontal, null, 6)(this)
        // Vertical reads the low half (5f) of the packed velocity and horizontal the high half
        // (2f).
        assertEquals(listOf(5f, 2f), seen)
    }

    @Test
    fun case7DeletesTheNamedChildOfTheTree() = runBlocking {
        val dir = Files.createTempDirectory("tree").toFile()
        val child = File(dir, "a.txt").apply { writeText("x") }
        val tree = Uri.fromFile(dir)
        // Deleting an existing child reports true and removes the file.
        assertEquals(true, ActionCoroutine(DocumentStore(), tree, "a.txt", null, 7)(this))
        assertFalse(child.exists())
        // A missing child in an existing tree still reports true.
        assertEquals(true, ActionCoroutine(DocumentStore(), tree, "b.txt", null, 7)(this))
        // A tree whose directory does not exist reports false.
        assertEquals(false, ActionCoroutine(DocumentStore(), Uri.fromFile(File(dir, "none")), "a.txt", null, 7)(this))
    }

    @Test
    fun case8StoresValuesAndEmitsTheLastOnClose() = runBlocking {
        val ref = Ref.ObjectRef<Any?>()
        val handler = ActionCoroutine(ref, collector, null, 8)
        // Case 8 only stores a plain value in ref; nothing is emitted until the channel closes.
        handler(ChannelResult<Any>("q"))
        assertTrue(seen.isEmpty())
        // A close with no cause emits the last stored value, then marks ref with DONE.
        handler(ChannelResult<Any>(ChannelResult.Closed(null)))
        assertEquals(listOf("q"), seen)
        assertSame(DONE, ref.element)
        val failure = IllegalStateException()
        // A close with a cause rethrows that same exception instance.
        assertSame(failure, runCatching { handler(ChannelResult<Any>(ChannelResult.Closed(failure))) }.exceptionOrNull())
    }

    @Test
    fun case9StartsOrResetsTheSharing() = runBlocking {
        // With a replay of one, replayCache always shows just the latest value.
        val shared = SharedValueFlow(MutableSharedFlow(replay = 1))
        val upstream = flowOf<Any?>(1, 2).asStream()
        // START collects the whole upstream into shared, so emitting 1 then 2 leaves 2.
        ActionCoroutine(upstream, shared, NO_VALUE, null, 9)(SharingCommand.START)
        assertEquals(listOf(2), shared.shared.replayCache)
        // The upstream yields between its values, yet 4 is cached once the call returns, so the
        // block finishes collecting before it returns.
        ActionCoroutine(flow<Any?> { emit(3); yield(); emit(4) }.asStream(), shared, NO_VALUE, null, 9)(SharingCommand.START)
        assertEquals(listOf(4), shared.shared.replayCache)
        // Resetting with NO_VALUE empties the replay cache.
        ActionCoroutine(upstream, shared, NO_VALUE, null, 9)(SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
        assertEquals(emptyList<Any?>(), shared.shared.replayCache)
        // Resetting with a real initial value leaves that value as the only replayed item.
        ActionCoroutine(upstream, shared, "initial", null, 9)(SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
        assertEquals(listOf("initial"), shared.shared.replayCache)
    }

    @Test
    fun case10RunsTheBlockEachTimeTheLifecycleIsStarted() = runBlocking {
        val owner = object : LifecycleOwner {
            // createUnsafe skips the main-thread check, so the registry can be driven from the
            // test thread.
            override val lifecycle = LifecycleRegistry.createUnsafe(this)
        }
        val registry = owner.lifecycle
        val block: Function2<Any?, Any?, Any?> = { _, _ -> seen.add("run"); Unit }
        // UNDISPATCHED runs the block up to its first suspension at once, so it is already
        // watching before the first state change.
        val job = launch(start = UNDISPATCHED, block = ActionCoroutine(registry, Lifecycle.State.STARTED, block, null, 10))
        // RESUMED enters the started range (first run), CREATED leaves it, and STARTED enters it
        // again (second run).
        for (state in listOf(Lifecycle.State.RESUMED, Lifecycle.State.CREATED, Lifecycle.State.STARTED)) {
            registry.currentState = state
            yield()
        }
        assertFalse(job.isCompleted)
        // DESTROYED ends the block, so the join completes with exactly two runs recorded.
        registry.currentState = Lifecycle.State.DESTROYED
        withTimeout(5_000) { job.join() }
        assertEquals(listOf("run", "run"), seen)
    }

    @Test
    fun case11RestoresThePositionOnceTheDataIsReady() = runBlocking {
        val layout = ListLayoutState()
        val list = ListScrollState(LazyListState(0, 0))
        val loaded = mutableStateOf<Any?>(false)
        // Without ready data the block neither scrolls nor sets loaded.
        ActionCoroutine(layout, 4 to 9, list, loaded, null, 11)(this)
        assertEquals(false, loaded.value)
        layout.data = ReadyData(emptyList())
        // Once the data is ReadyData, the same call scrolls to index 4 with offset 9 and sets
        // loaded.
        ActionCoroutine(layout, 4 to 9, list, loaded, null, 11)(this)
        assertEquals(listOf(4, 9, true), listOf(list.state.firstVisibleItemIndex, list.state.firstVisibleItemScrollOffset, loaded.value))
    }

    @Test
    fun case12SelectsTheSuggestedRange() = runBlocking {
        val text = "hello world"
        // One selectable, with id 1, laid out over "hello world".
        val registry = SelectionRegistrarImpl().apply { selectableMap[1L] = MultiWidgetSelectionDelegate(text, { TextLayoutResult(TextLayoutInput(AnnotatedText(text, listOf())), MultiParagraph(1f, 1f, 11), 0L) }) }
        val controller = SelectionManager(registry, PlatformSelectionBehaviors(), record).apply { pendingSelection = 0 }
        // Start 7 is packed into the high 32 bits and end 8 into the low bits.
        val range = Ref.ObjectRef<Any?>().apply { element = PackedRange((7L shl 32) or 8L) }
        ActionCoroutine(controller, Ref.ObjectRef<Any?>().apply { element = text }, range, Ref.LongRef().apply { element = 1L }, null, 12)(this)
        // The selection the block produces covers offsets 6 to 11 on selectable 1, which is the
        // whole word "world" around the packed 7..8 range.
        val expected = Selection(AnchorInfo(Ltr, 6, 1L), AnchorInfo(Ltr, 11, 1L), false)
        assertEquals(listOf(expected), seen)
        assertEquals(expected, (registry.subselections.value as LongObjectMap<*>)[1L])
        // Applying the selection also clears pendingSelection.
        assertNull(controller.pendingSelection)
    }

    /**
     * One pointer at (x, y): down=true gives a press; down=false with the previous state pressed
     * gives a release.
     */
    private fun change(x: Float, y: Float, down: Boolean) = PointerEvent(listOf(PointerInputChange(PointerId(0), 0, Offset(x, y), down, 0, Offset(x, y), !down, false)))
    /**
     * Queues a press at (1, 2) and then a release at (3, 4) for the tap cases.
     */
    private val pointers = PointerInputNode(PointerInputEventHandler {}).apply {
        send(change(1f, 2f, true))
        send(change(3f, 4f, false))
    }

    @Test
    fun case13CallsOnPressAndOnTap() = runBlocking {
        val onPress: Function3<Any?, Any?, Any?, Any?> = { _, at, _ -> seen.add("press" to at) }
        // Case 13 reports the press position to onPress and the release position to the tap
        // callback.
        val job = launch(block = ActionCoroutine(pointers, onPress, record, null, 13))
        settle()
        job.cancel()
        // Compared as a set, so only the presence of both records is checked, not their order.
        assertEquals(setOf("press" to Offset(1f, 2f), Offset(3f, 4f)), seen.toSet())
    }

    @Test
    fun case14PressesAndTapsTheTextField() = runBlocking {
        val node = PlatformTextInputModifierNode(object : Owner {}, LayoutNode(Any()), "text")
        val controller = TextInputController()
        val source = MutableInteractionSource()
        // Started undispatched so the collector is subscribed before the block emits any
        // interaction.
        val taps = launch(start = UNDISPATCHED) { source.interactions.collect { seen.add(it) } }
        val job = launch(block = ActionCoroutine(node, controller, pointers, source, null, 14))
        settle()
        job.cancel()
        taps.cancel()
        // The controller keeps the press state and both positions, and the node gets exactly one
        // focus request.
        assertEquals(listOf("text", Offset(1f, 2f), Offset(3f, 4f), 1), listOf(controller.pressState, controller.pressedAt, controller.tappedAt, node.focusRequests))
        assertEquals(Offset(3f, 4f), (seen[0] as PressInteraction.Press).pressPosition)
        // The Release refers to the very same Press instance that was emitted before it.
        assertSame(seen[0], (seen[1] as PressInteraction.Release).press)
    }

    @Test
    fun case15RunsTheSessionAndAlwaysRemovesIt() = runBlocking {
        val config = mutableListOf("a")
        val info = SessionInfo()
        val owner = SessionOwner()
        val handle = SessionHandle()
        owner.getSessions().add(handle)
        // The runner records each config it is given and throws from the second call on, giving
        // one success and then one failure.
        val runner = SessionRunner(config, coroutineContext) { seen.add(it); if (seen.size > 1) error("failed") }
        ActionCoroutine(Ref.ObjectRef<Any?>().apply { element = info }, runner, owner, handle, null, 15)(this)
        assertEquals(listOf(config), seen)
        // The info receives an equal copy of config rather than the list itself, and the handle is
        // removed from the owner.
        assertTrue(info.snapshot == config && info.snapshot !== config && owner.getSessions().isEmpty())
        owner.getSessions().add(handle)
        assertTrue(runCatching { ActionCoroutine(Ref.ObjectRef<Any?>(), runner, owner, handle, null, 15)(this) }.isFailure)
        // Even when the runner throws, the handle is still removed.
        assertTrue(owner.getSessions().isEmpty())
    }
}
