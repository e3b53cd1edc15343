/*
 * Tests CombiningFlowBlock, whose byte variant decides how the given block is turned into
 * emissions. Shared streams, flows, channel flows, arrays, single values, a plain lambda and an
 * array of streams are each collected into an Into. Each test then checks what arrived and whether
 * collect finished with Unit or stayed suspended. The shared streams never complete, so those runs
 * are cancelled once enough values are in.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.internal.AbortFlowException

/** A collector that yields before it records each value, so every emit suspends once. */
class Into(val out: MutableList<Any?> = mutableListOf()) : StreamCollector {
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = callSuspend(completion) { yield(); out += value }
}

class CombiningFlowBlockTest {
    /**
     * One collector per test instance; into.out keeps growing across all calls within a test, so
     * each assert lists every value so far.
     */
    private val into = Into()

    /**
     * Gives collect's final result, whether it is returned directly or delivered later on resume.
     */
    private fun all(block: Any?, variant: Int): Any? =
        runBlocking { suspendCoroutineUninterceptedOrReturn<Any?> { CombiningFlowBlock(block, variant.toByte()).collect(into, it) } }

    /** Runs a collection that never ends until [n] values are in; whether it first returned suspended. */
    private fun start(block: Any?, variant: Int, n: Int): Boolean = runBlocking {
        var first: Any? = null
        // first keeps collect's direct return so the caller can tell it suspended. The job is
        // cancelled once n values are in, because these streams never end.
        val job = launch { suspendCoroutineUninterceptedOrReturn<Any?> { first = CombiningFlowBlock(block, variant.toByte()).collect(into, it); first } }
        while (into.out.size < n) yield()
        job.cancel()
        first === COROUTINE_SUSPENDED
    }

    /**
     * Replay equals the number of values, so tryEmit keeps all of them and a later collector
     * receives each one.
     */
    private fun shared(vararg v: Any?) = MutableSharedFlow<Any?>(v.size).apply { v.forEach { tryEmit(it) } }.asStream()

    @Test
    fun sharedStreamsAreForwardedAndNeverEnd() {
        assertTrue(start(shared("a", "b"), 0, 2))
        // Variant 8 turns c, c, d, c into c, d, c: the consecutive repeat is dropped, giving five
        // values with a and b.
        assertTrue(start(shared("c", "c", "d", "c"), 8, 5))
        assertEquals(listOf("a", "b", "c", "d", "c"), into.out)
    }

    @Test
    fun onEachAndChannelFlowsEmitAll() {
        assertSame(Unit, all(TransformingFlow(flowOf(1, 2).asStream(), SuspendBlock(2, null, 2), 3), 1))
        // The channelFlow is cast to the internal ChannelFlow, which the file-level Suppress lets
        // the test reference.
        @OptIn(InternalCoroutinesApi::class)
        assertSame(Unit, all(ChannelSource(channelFlow { send(3); send(4) } as ChannelFlow<Any?>), 2))
        assertEquals(listOf(1, 2, 3, 4), into.out)
    }

    @Test
    fun arraysAndSingleValuesAreEmittedOnceInOrder() {
        assertSame(Unit, all(arrayOf<Any?>(1, 2, 3), 3))
        // An empty array emits nothing and still returns Unit.
        assertSame(Unit, all(emptyArray<Any?>(), 3))
        assertSame(Unit, all("x", 4))
        assertEquals(listOf(1, 2, 3, "x"), into.out)
    }

    @Test
    fun takeStopsAfterTheFirstValueAndRethrowsAForeignAbort() {
        // Variant 5 passes on only the 1 of 1, 2, 3 and returns normally.
        assertSame(Unit, all(flowOf(1, 2, 3).asStream(), 5))
        assertEquals(listOf(1), into.out)
        // An AbortFlowException thrown by the flow itself is not swallowed but reaches the caller.
        assertThrows(AbortFlowException::class.java) { all(flow<Any?> { throw AbortFlowException(this) }.asStream(), 5) }
    }

    @Test
    fun flowBuilderRunsItsBlockAndReleasesTheCollector() {
        var checked: CheckedCollector? = null
        // The lambda receives a CheckedCollector and a continuation and emits 1 and 2 through it;
        // afterwards the collector must be released.
        val block: Function2<Any?, Any?, Any?> = { c, cont -> checked = c as CheckedCollector; callSuspend(cont as Continuation<*>) { c.emit(1); c.emit(2) } }
        assertSame(Unit, all(block, 6))
        assertEquals(listOf(1, 2), into.out)
        assertEquals(true, checked!!.released)
    }

    @Test
    fun combineEmitsTheLatestValuesOfEveryFlow() {
        // Variant 7 over [1] and [a, b] ends by emitting the pair 1 and b, the latest value of
        // each.
        assertSame(Unit, all(arrayOf(flowOf(1).asStream(), flowOf("a", "b").asStream()), 7))
        assertEquals(listOf(1, "b"), into.out.last())
    }
}
