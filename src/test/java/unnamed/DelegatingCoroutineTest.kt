package unnamed

import androidx.compose.runtime.mutableStateOf
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.system.measureTimeMillis
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class DelegatingCoroutineTest {
    private val seen = mutableListOf<Any?>()
    private val collector = object : Block {
        override fun emit(value: Any?, completion: Continuation<Any?>): Any? = seen.add(value).let { Unit }
    }
    private val shown = mutableStateOf<Any?>(false)
    private val repository = IndexRepository().apply { state = IndexState(EmptyCoroutineContext) }
    private val observed: ValueState = mutableStateOf(false)
    private val delegating = DelegatingCoroutine(repository, ActionCoroutine({}, mutableStateOf<Any?>(true), shown, observed, null, 0))

    @Test
    fun runsTheActionWithTheRepositoryState() = runBlocking {
        delegating.invokeFirst(this, null)
        assertEquals(true, shown.value)
        repository.state = "not a state"
        assertTrue(runCatching { delegating.invokeSuspend() }.exceptionOrNull() is ClassCastException)
    }

    @Test
    fun switchingSessionsCancelsThePrevious() = runBlocking {
        val previous = ActiveSession(ActiveSession.Holder(Job()))
        val next = ActiveSession(ActiveSession.Holder(Job()))
        assertSame(next, delegating.invokeSecond(previous, next))
        assertTrue(previous.holder.job.isCancelled && !next.holder.job.isCancelled)
    }

    @Test
    fun queryIsDebouncedUnlessAskedAtOnce() = runBlocking {
        assertTrue(measureTimeMillis { delegating.invokeThird(collector, "now" to true) } < 300)
        assertTrue(measureTimeMillis { delegating.invokeThird(collector, "later" to false) } >= 300)
        assertEquals(listOf("now", "later"), seen)
    }

    @Test
    fun buildsTheListStateFromTheTenValuesInOrder() = runBlocking {
        delegating.invokeFourth(collector, arrayOf(ListSource.HISTORY, "t", SortOrder.RECENT, LayoutMode.GRID, FilterMode.ENABLED, true, false, true, false, false))
        val expected = ListState(ListSource.HISTORY, "t", SortOrder.RECENT, LayoutMode.GRID, FilterMode.ENABLED, true, false, true, false, false)
        assertEquals(listOf(expected), seen)
    }
}
