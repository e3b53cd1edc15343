/*
 * Tests low-level coroutine helpers with plain runBlocking and a recorder collector that yields
 * before it stores a value, so every emit really suspends. It checks that Suspension resumes its
 * owner, that invokeAction waits for its action, and that CountdownCoroutine workers send indexed
 * values and close the channel only after the last one. It also checks InvokeContinuation's three
 * modes, that TransformLatestFlow keeps only the newest value, that EmitOnceCoroutine passes on
 * its offset, and that Holder's instances are stable.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation

/** ResultTrampoline, SuspendingInvoker, CountdownCoroutine, InvokeContinuation, InvokeCoroutine, EmitOnceCoroutine, Holder. */
class CoroutineCoreTest {
    private val got = mutableListOf<Any?>()
    private val recorder = object : StreamCollector {
        override fun emit(value: Any?, completion: Continuation<Any?>): Any? = callSuspend(completion) { yield(); got += value }
    }

    @Test
    fun trampolineResumesItsOwnerAfterASuspension() = runBlocking {
        // The ContinuationBase returns whatever it receives, so result is the value Suspension
        // resumes it with: Unit, after the recorder has stored x.
        val result = suspendCoroutineUninterceptedOrReturn<Any?> { cont ->
            Suspension(recorder).invoke("x", object : ContinuationBase(cont) {
                override fun invokeSuspend(result: Any?) = result
            })
        }
        assertEquals(listOf("x"), got)
        assertSame(Unit, result)
    }

    @Test
    fun invokeActionAwaitsTheAction() = runBlocking {
        // invokeAction returns only after the action's delay and append have both run.
        invokeAction(SuspendAction { delay(1); got += "ran" })
        assertEquals(listOf("ran"), got)
    }

    @Test
    fun countdownWorkersSendIndexedValuesAndTheLastOneCloses() = runBlocking {
        val channel = Channel<Any?>(Channel.UNLIMITED)
        // The second task emits 3 and then throws boom.
        val tasks = arrayOf(flowOf(1, 2).asStream(), flow<Any?> { emit(3); error("boom") }.asStream())
        val remaining = AtomicInteger(2)
        // Worker 1 sends (1, 3), lets boom escape, and still counts remaining down to 1, leaving
        // the channel open.
        val failed = runCatching { coroutineScope(CountdownCoroutine(tasks, 1, remaining, channel, null).asSuspend<Any?>()) }
        assertEquals("boom", failed.exceptionOrNull()?.message)
        assertEquals(1, remaining.get())
        // Worker 0 is the last one, so after sending (0, 1) and (0, 2) it closes the channel,
        // which lets the for loop below end.
        launch(block = CountdownCoroutine(tasks, 0, remaining, channel, null)).join()
        val sent = mutableListOf<Any?>()
        for (v in channel) sent += v
        assertEquals(listOf(IndexedValue(1, 3), IndexedValue(0, 1), IndexedValue(0, 2)), sent)
    }

    @Test
    fun invokeContinuationProcessesConsumesOrCollects() = runBlocking {
        val input = flowOf("a", "b")
        val handler = HandlerNode { got += it }
        // Variant 0 hands every value to the handler and variant 2 only the first; the form with
        // input first collects everything into it, giving a, b, a, a, b.
        launch(block = InvokeContinuation(handler, input, null, 0)).join()
        launch(block = InvokeContinuation(handler, input, null, 2)).join()
        launch(block = InvokeContinuation(input, handler, null)).join()
        assertEquals(listOf("a", "b", "a", "a", "b"), got)
    }

    @Test
    fun pipelineKeepsOnlyTheLatestValue() = runBlocking {
        // Each transform waits 20 ms before it emits, so the next value arrives first and cancels
        // it; only 3 gets through.
        val transform: suspend (Any?, Any?) -> Unit = { collector, value -> delay(20); (collector as StreamCollector).emit(value) }
        @Suppress("UNCHECKED_CAST")
        val pipeline = TransformLatestFlow(flowOf(1, 2, 3).asStream(), transform as Function3<Any?, Any?, Any?, Any?>)
        suspendCoroutineUninterceptedOrReturn<Any?> { pipeline.collect(recorder, it) }
        assertEquals(listOf(3), got)
    }

    @Test
    fun emitOnceCallsOnDragStartedWithTheOffset() = runBlocking {
        val started = CompletableDeferred<Long>()
        // The listener receives the offset as its second argument, and packedValue turns it back
        // into the 42L passed in.
        val node = DraggableNode { _, p2, _ -> started.complete((p2 as Offset).packedValue) }
        launch(block = EmitOnceCoroutine(node, 42L, null)).join()
        assertEquals(42L, started.await())
    }

    @Test
    fun holderMakesItsInstancesOnce() {
        // Both reads of INSTANCE give the same object.
        assertSame(Holder.INSTANCE, Holder.INSTANCE)
        assertNotNull(Holder.helperInstance)
    }
}
