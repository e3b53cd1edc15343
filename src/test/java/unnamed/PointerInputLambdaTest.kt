/*
 * Exercises four variants of PointerInputLambda, each chosen by its first constructor argument and
 * given the object it works on. Variants 0 and 2 are invoked directly and must return Unit without
 * suspending. Variants 1 and 3 are launched as coroutine bodies and are advanced with yields.
 */
package unnamed

import android.view.View
import android.widget.Magnifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.Continuation

@RunWith(RobolectricTestRunner::class)
class PointerInputLambdaTest {
    /**
     * Completion passed to the direct invoke calls; their Unit results show it was not needed.
     */
    private val done = Continuation<Any?>(EmptyCoroutineContext) {}

    @Test
    fun variant0SyncsTheEditorAndTellsTheListener() {
        var told: Pair<CharSequence, Long>? = null
        val editor = EditorState(EditorText("abc", 2L)) { t, s, _ -> told = t to s; Unit }
        // Variant 0 returns Unit at once and calls the listener with the text and the 2L from
        // EditorText.
        assertEquals(Unit, PointerInputLambda(0, null, editor).invoke(null, done))
        assertEquals("abc" to 2L, told)
        assertEquals(1, editor.syncCount)
    }

    @Test
    fun variant1RefreshesTheMagnifierOneFrameAfterEachDrawSignal() = runBlocking(TestFrameClock()) {
        val clock = coroutineContext[androidx.compose.runtime.MonotonicFrameClock] as TestFrameClock
        val magnifier = Magnifier(View(RuntimeEnvironment.getApplication()))
        val node = MagnifierNode(PlatformMagnifierImpl(magnifier))
        val job = launch(block = PointerInputLambda(1, null, node))
        repeat(2) {
            node.drawSignalChannel!!.send(Unit)
            // Four yields let the lambda take the signal, wait one frame and refresh before the
            // next send.
            repeat(4) { yield() }
        }
        assertEquals(2, clock.frames)
        // With no magnifier, a draw signal must request no frame, yet the loop keeps waiting.
        node.magnifier = null
        node.drawSignalChannel!!.send(Unit)
        repeat(4) { yield() }
        assertEquals(2, clock.frames)
        assertEquals(true, job.isActive)
        // The loop stays active waiting for signals, so it is cancelled here to let runBlocking
        // finish.
        job.cancel()
    }

    @Test
    fun variant2EmitsOneRefreshSignalWithoutAMediator() {
        val emitted = mutableListOf<Any?>()
        val collector = object : StreamCollector {
            override fun emit(value: Any?, completion: Continuation<Any?>): Any? = Unit.also { emitted += value }
        }
        // With no mediator, variant 2 emits exactly one RefreshEvent(false, NOT_LOADING) to the
        // collector.
        assertEquals(Unit, PointerInputLambda(2, null).invoke(collector, done))
        assertEquals(listOf(RefreshEvent(false, LoadStates.NOT_LOADING)), emitted)
    }

    @Test
    fun variant3RunsTheNodesHandlerUntilItReturns() = runBlocking {
        val seen = mutableListOf<PointerEvent>()
        val node = PointerInputNode(PointerInputEventHandler { awaitPointerEventScope { seen += awaitPointerEvent() } })
        // The job stays active until the handler receives a pointer event, then completes when the
        // handler returns.
        val job = launch(block = PointerInputLambda(3, null, node))
        yield()
        assertEquals(true, job.isActive)
        node.send(PointerEvent(emptyList()))
        job.join()
        assertEquals(1, seen.size)
    }
}
