/*
 * Exercises CoroutineStep, which runs one behaviour picked by its case byte, against a view model
 * built on the Robolectric application's real repositories. One-shot cases run to completion
 * through asSuspend inside coroutineScope, and their results are compared with the view model
 * state they wrote. Never-ending collecting cases are launched as jobs and probed with flow waits
 * under a timeout. They are then checked to be still active and cancelled.
 */
package unnamed

import com.example.research.ReSearchApplication
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class CoroutineStepTest {
    private val app = RuntimeEnvironment.getApplication() as ReSearchApplication
    /**
     * The view model shares the application's repositories, so store writes made in a test are
     * seen by the cases.
     */
    private val vm = MainViewModel(app, app.getIndexRepository(), app.getDictionaryRepository(), SavedStateHandle())
    private val entry = DictionaryEntry("en", "/d/en.txt")

    /**
     * The continuation does nothing on resume; only the case byte decides what the step does.
     */
    private fun step(case: Int) = CoroutineStep(vm, kotlin.coroutines.Continuation(EmptyCoroutineContext) {}, case.toByte())
    private suspend fun run(case: Int): Any? = coroutineScope(step(case).asSuspend<Any?>())

    /** Runs a never-ending case while checks run, then sees it still running. */
    private fun collecting(case: Int, checks: suspend () -> Unit) = runBlocking {
        val job = launch(block = step(case))
        // A flow wait that never matches fails after five seconds instead of hanging the test.
        withTimeout(5000) { checks() }
        // Checking isActive proves the case keeps collecting rather than ending after its first
        // emission.
        assertTrue(job.isActive)
        job.cancelAndJoin()
    }

    @Test
    fun fetchCasesReadTheDictionaryNames() = runBlocking {
        vm.store.writeEntry(entry)
        // Case 3 both returns the stored name set and publishes it on vm.names.
        assertEquals(listOf(setOf("en"), setOf("en")), listOf(run(3), vm.names.value))
    }

    @Test
    fun case1FeedsTheImportedDictionariesIntoTheState() = collecting(1) {
        // The empty list is awaited first, so the later match must come from the import.
        vm.state.source.first { it == emptyList<Any?>() }
        vm.store.importDictionary(DictionaryItem("en", "content://en"))
        vm.state.source.first { it == listOf(DictionaryItem("en", "content://en")) }
    }

    @Test
    fun case2ShowsEachEventAsTheStatus() = collecting(2) {
        vm.events.value = "Imported en"
        vm.status.first { it == "Imported en" }
    }

    @Test
    fun case5LoadsTheSettings() = runBlocking {
        val stored = DictionarySettings(false, false, false, true)
        // With nothing stored, case 5 returns and publishes the defaults false, false, false,
        // true.
        assertEquals(listOf(stored, stored), listOf(run(5), vm.loadedSettings.value))
    }

    @Test
    fun case6DropsTheCachedLookups() = runBlocking {
        val cache = app.getIndexRepository().store.cache.apply { put("w", WordMissing) }
        // Case 6 returns Unit and empties the index repository's lookup cache, dropping the one
        // inserted entry.
        assertEquals(listOf(Unit, 0), listOf(run(6), cache.size))
    }

    @Test
    fun case7ReadsTheIndexHeadersOnIo() = runBlocking {
        val target = app.getIndexRepository()
        target.monitor.write("en", listOf(IndexEntry("a", "x"), IndexEntry("b", "y")))
        // Two written entries give a header of 2, cached under the dictionary name.
        assertEquals(listOf(Unit, IndexHeader(2)), listOf(run(7), target.memoryCache["en"]))
    }

    @Test
    fun otherCasesCombineTheScreenState() = collecting(12) {
        vm.store.writeEntry(entry)
        vm.store.writeEntry(DictionaryEntry("off", "/d/off.txt", enabled = false))
        // The disabled entry is left out: slot 0 holds only the enabled entry.
        vm.screen.first { it?.get(0) == listOf(entry) }
        vm.filters.value = "ab"
        // The filter text appears at slot 9, and the combined screen list has 14 values.
        assertEquals(14, vm.screen.first { it?.get(9) == "ab" }!!.size)
    }
}
