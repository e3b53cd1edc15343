/*
 * Tests ActionCoroutine2, a coroutine body that picks its behaviour from a case number and a
 * target object, by running each case against small models and checking what it changes. go runs a
 * case that finishes, inside runBlocking with a fake frame clock and a five-second timeout, and
 * returns the case's result. watch launches a case that never ends on its own, runs a body that
 * feeds it events, then cancels it. Snapshot writes are published, and given time to reach the
 * collectors, before assertions are made.
 */
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.foundation.interaction.PressInteraction.*
import com.example.research.ReSearchApplication
import java.io.File
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActionCoroutine2Test {
    private val clock = object : MonotonicFrameClock {
        var now = 0L
        // Each frame yields first and then reports a time 16 ms after the previous frame, so an
        // animation advances one frame per yield without real waiting.
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = yield().let { onFrame(16_000_000L * ++now) }
    }

    /** Runs a case to its end: its result. */
    private fun go(case: Int, target: Any?, receiver: Any? = null): Any? = runBlocking(clock) {
        // invoke is called directly with the current continuation, so the case's own return value
        // becomes go's result; the receiver defaults to the runBlocking scope.
        withTimeout(5000) { suspendCoroutineUninterceptedOrReturn { ActionCoroutine2(case.toByte(), null, target).invoke(receiver ?: this, it) } }
    }

    /** Starts a case that runs until cancelled, then runs body. */
    private fun watch(case: Int, target: Any, body: suspend () -> Unit) = runBlocking {
        // UNDISPATCHED runs the case up to its first suspension at once, so its collectors
        // subscribe before body emits anything.
        val job = launch(start = CoroutineStart.UNDISPATCHED, block = ActionCoroutine2(case.toByte(), null, target))
        body()
        job.cancel()
    }

    /**
     * Yields after each emit so the collector handles an event before the next one arrives.
     */
    private suspend fun Sink.put(vararg events: Interaction) = events.forEach { source.emit(it); yield() }

    /**
     * sendApplyNotifications publishes state writes to snapshot observers, and the delay lets the
     * collecting coroutine run.
     */
    private suspend fun settle() = Snapshot.sendApplyNotifications().also { delay(20) }

    @Test
    fun case0UpdatesTheStateOnlyWhenFlagged() = runBlocking {
        // Both flag values are tried, and only true clears the state.
        for (flag in listOf(false, true)) {
            val state = MutableStateFlow<Any?>("shown")
            launch(block = ActionCoroutine2(flag, state, null)).join()
            assertEquals(if (flag) null else "shown", state.value)
        }
    }

    @Test
    fun case1HandsOnlyLaterSnapshotValues() {
        val state = mutableStateOf<Any?>(1)
        val seen = mutableListOf<Any?>()
        // The initial value 1 is not passed on; only the later 2 is.
        watch(1, SnapshotSource(state) { seen += it }) { settle(); state.value = 2; settle() }
        assertEquals(listOf<Any?>(2), seen)
    }

    @Test
    fun cases2And18RunTheirTask() {
        var runs = 0
        val task = SuspendAction { yield(); runs++ }
        // Each case runs the task once, so there are two runs in total.
        assertEquals(Unit, go(2, Loader(task), ValueSink(MutableSharedFlow())))
        assertEquals(Unit, go(18, CacheModel(task)))
        assertEquals(2, runs)
    }

    @Test
    fun case3CountsPressesHoversAndFocuses() {
        val panel = PanelModel(Sink())
        val press = Press(Offset.Zero)
        watch(3, panel) {
            panel.holder.put(press, HoverInteraction.Enter())
            assertTrue(panel.pressed && panel.hovered && !panel.focused)
            panel.holder.put(Release(press))
        }
        // The Release, sent before the cancel, clears pressed.
        assertFalse(panel.pressed)
    }

    @Test
    fun case4RelaysEachValue() {
        val source = MutableStateFlow<Any?>(1)
        val relay = StateRelay(source.asStream(), mutableStateOf(null))
        // The first yield lets the relay copy the initial value before it changes.
        watch(4, relay) { yield(); assertEquals(1, relay.state.value); source.value = 2; yield() }
        assertEquals(2, relay.state.value)
    }

    @Test
    fun case5EmitsTheSignal() {
        val flow = MutableSharedFlow<Any?>(replay = 1)
        assertEquals(Unit, go(5, ValueSink(flow)))
        // The emitted value stays in the replay cache, where it can be checked after the case
        // ends.
        assertEquals(listOf(Signals.DEFAULT), flow.replayCache)
    }

    @Test
    fun case6CancelsAndJoins() = runBlocking {
        val job = async { awaitCancellation() }
        yield()
        go(6, job)
        assertTrue(job.isCancelled && job.isCompleted)
    }

    @Test
    fun cases7To9AnimateTo0() {
        val sheet = AnimatedValue(Animatable(100f))
        val drag = AnimatedValue(Animatable(30f))
        val plain = AnimatedValue(Animatable(-5f))
        go(7, SheetState(false, null, sheet))
        go(8, DragModel(drag))
        go(9, plain)
        // All three reach 0 from different start values, including a negative one.
        for (a in listOf(sheet, drag, plain)) assertEquals(0f, a.animatable.value)
    }

    @Test
    fun case10ReturnsTheScopesResult() = assertEquals(42, go(10, PagerModel { yield(); 42 }))

    @Test
    fun case11RefreshesTheAppStore() {
        val app = RuntimeEnvironment.getApplication() as ReSearchApplication
        File(app.getExternalFilesDir(null), "dictionaries").apply { mkdirs() }.resolve("en.dict").writeText("")
        assertEquals(Unit, go(11, app))
        // The case reads the dictionaries directory again, so the file written above appears in
        // the store names.
        assertEquals(listOf("en.dict"), app.store().names)
    }

    @Test
    fun case12MovesToTheCurrentSelection() {
        val moves = mutableListOf<Any>()
        val mover = Mover { anchor, position -> yield(); moves += anchor to position }
        // With no selection, the mover is not called.
        assertEquals(Unit, go(12, SelectionModel(null, mover), Offset.Zero))
        val end = Anchor()
        go(12, SelectionModel(end to Offset(1f, 2f), mover), Offset.Zero)
        // Only the second run moves, passing the anchor and the position as its packed Long.
        assertEquals(listOf<Any>(end to Offset(1f, 2f).packedValue), moves)
    }

    @Test
    fun case13HandsEachSnapshotValueToTheBlock() {
        val state = mutableStateOf<Any?>(1)
        val seen = mutableListOf<Any?>()
        watch(13, CounterModel(state) { seen += it }) { settle(); state.value = 2; settle() }
        // Unlike case 1, the initial value is passed on as well.
        assertEquals(listOf<Any?>(1, 2), seen)
    }

    @Test
    fun case14SnapsToUnspecified() {
        val offset = AnimatedValue(Animatable(Offset(3f, 4f), Offset.VectorConverter))
        go(14, TouchModel(offset))
        assertEquals(Offset.Unspecified, offset.animatable.value)
    }

    @Test
    fun case15AwaitsTheWork() = runBlocking {
        val work = async { yield(); 5 }
        assertEquals(Unit, go(15, PendingWork(work)))
        assertTrue(work.isCompleted)
    }

    @Test
    fun case16KeepsTheCurrentPress() {
        val queue = QueueModel(Sink())
        val press = Press(Offset(1L))
        watch(16, queue) {
            queue.holder.put(press)
            assertSame(press, queue.press)
            // A Cancel of a different press leaves the current one in place.
            queue.holder.put(Cancel(Press(Offset(2L))))
            assertSame(press, queue.press)
            queue.holder.put(Release(press))
        }
        assertEquals(null, queue.press)
    }

    @Test
    fun case17CountsPresses() {
        val grid = GridModel(Sink())
        val (a, b) = Press(Offset(1L)) to Press(Offset(2L))
        watch(17, grid) {
            // Two presses and one release leave one press down.
            grid.holder.put(a, b, Release(a))
            assertTrue(grid.pressed)
            grid.holder.put(Cancel(b))
        }
        assertFalse(grid.pressed)
    }
}
