/*
 * Checks indexDictionary, which parses a tab-separated dictionary file and writes a sorted index
 * through the view model's repository. It reports per-line errors, status and completion through
 * callbacks. The index helper writes the text to a temp file, or writes no file when the text is
 * null. It logs the done, status and error callbacks into seen in call order and returns the
 * IndexResult.
 */
package unnamed

import com.example.research.ReSearchApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DictionaryIndexTaskTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as ReSearchApplication
    private val vm = MainViewModel(app, app.getIndexRepository(), app.getDictionaryRepository(), SavedStateHandle())
    private val seen = ArrayList<Any?>()
    /**
     * onError defaults to recording the message; one test swaps in a callback that throws.
     */
    private fun index(text: String?, name: String = "d.txt", onError: ResultCallback = ResultCallback { seen.add("error $it") }) = runBlocking {
        val f = File(tmp.root, name).apply { text?.let(::writeText) }
        indexDictionary(f.path, "content://x/$name", vm, { seen.add("done $it") }, { seen.add(it) }, onError)
    }

    @Test
    fun indexesUnderItsNameOrTheFileName() = runBlocking {
        assertEquals(IndexResult(3, "Mine", "", false), index("# Mine\nb\tB\na\tA\nno tab\nA\tA2\nc\tC\n"))
        assertEquals(listOf("error Line 4 has no tab", "done 3"), seen)
        // The status left on the view model is the final write step.
        assertEquals("Writing final index", vm.status.value)
        // The index is stored under "d", the file name without its extension, even though the
        // header named the result Mine. Up to 5 entries are scanned from its start.
        val page = PageScanner(vm.indexRepository.monitor, "d", vm.indexRepository.monitor.seek("d", ""), 5).scan()
        assertEquals(listOf(IndexEntry("a", "A\nA2"), IndexEntry("b", "B"), IndexEntry("c", "C")), page.map { it.entry })
        // With no header line, the name comes from the file name minus its extension.
        assertEquals(IndexResult(1, "plain", "", false), index("x\ty", "plain.txt"))
    }

    @Test
    fun missingOrEmptyFileGivesAnError() {
        // A missing file gives an error naming its full path, and an empty file fails with "No
        // entries".
        assertEquals(IndexResult("Dictionary file not found: ${tmp.root}/none.txt"), index(null, "none.txt"))
        assertEquals(IndexResult("Indexing failed: No entries in e.txt"), index("", "e.txt"))
    }

    @Test
    fun outOfMemoryClearsTheCaches() {
        vm.indexRepository.store.cache["k"] = WordMissing
        vm.memoryCache["k"] = IndexHeader(1)
        // An OutOfMemoryError thrown from the error callback becomes a failure result, and both
        // the lookup cache and the memory cache are cleared.
        assertEquals(IndexResult("Indexing failed: out of memory"), index("no tab", onError = { throw OutOfMemoryError() }))
        assertTrue(vm.indexRepository.store.cache.isEmpty() && vm.memoryCache.isEmpty())
    }
}
