/*
 * Drives the four entry points of DelegatingCoroutine, each one stage of a flow pipeline, with the
 * application's index repository and an ActionCoroutine that writes into Compose states. A fake
 * StreamCollector records each emitted value in seen and returns at once, so no emission suspends.
 * The tests cover running the action, switching sessions, debouncing the query and assembling the
 * list state.
 */
package unnamed

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.example.research.ReSearchApplication
import kotlin.system.measureTimeMillis
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.Continuation

@RunWith(RobolectricTestRunner::class)
class DelegatingCoroutineTest {
    private val seen = mutableListOf<Any?>()
    /**
     * emit ignores the completion and returns Unit, so the calling stage treats each emission as
     * done without suspending.
     */
    private val collector = object : StreamCollector {
        override fun emit(value: Any?, completion: Continuation<Any?>): Any? = seen.add(value).let { Unit }
    }
    private val shown = mutableStateOf(false)
    private val repository = (RuntimeEnvironment.getApplication() as ReSearchApplication).getIndexRepository()
    private val observed: State<Any?> = mutableStateOf(false)
    /**
     * shown starts false, so a true value afterwards proves the action ran.
     */
    private val delegating = DelegatingCoroutine(repository, ActionCoroutine({}, mutableStateOf(true), shown, observed, null, 0))

    @Test
    fun runsTheActionWithTheRepositoryState() = runBlocking {
        delegating.invokeFirst(this, null)
        assertEquals(true, shown.value)
        repository.state = "not a state"
        // A plain string in repository.state makes invokeSuspend fail with ClassCastException,
        // which shows it casts the repository state.
        assertTrue(runCatching { delegating.invokeSuspend() }.exceptionOrNull() is ClassCastException)
    }

    @Test
    fun switchingSessionsCancelsThePrevious() = runBlocking {
        val previous = ActiveSession(ActiveSession.Runner(Job()))
        val next = ActiveSession(ActiveSession.Runner(Job()))
        // invokeSecond returns the new session and cancels the previous session's job only.
        assertSame(next, delegating.invokeSecond(previous, next))
        assertTrue(previous.holder.job.isCancelled && !next.holder.job.isCancelled)
    }

    @Test
    fun queryIsDebouncedUnlessAskedAtOnce() = runBlocking {
        // A pair with true is emitted at once, in under 300 ms. A pair with false waits at least
        // 300 ms. Both are emitted in call order.
        assertTrue(measureTimeMillis { delegating.invokeThird(collector, "now" to true) } < 300)
        assertTrue(measureTimeMillis { delegating.invokeThird(collector, "later" to false) } >= 300)
        assertEquals(listOf("now", "later"), seen)
    }

    @Test
    fun buildsTheListStateFromTheTenValuesInOrder() = runBlocking {
        // The ten values map to ListState fields by position, so the array order must follow the
        // constructor's.
        delegating.invokeFourth(collector, arrayOf(ListSource.HISTORY, "t", SortOrder.RECENT, LayoutMode.GRID, FilterMode.ENABLED, true, false, true, false, false))
        val expected = ListState(ListSource.HISTORY, "t", SortOrder.RECENT, LayoutMode.GRID, FilterMode.ENABLED, true, false, true, false, false)
        assertEquals(listOf(expected), seen)
    }
}
