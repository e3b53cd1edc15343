/*
 * Tests the bulk indexing helpers under Robolectric: checkPendingItems, loadDictionaryFile,
 * indexMatches and addTokens. Dictionary text is written into a TemporaryFolder and loaded through
 * MainViewModel. The view model's progress, status, words and pendingKeys are then read back.
 */
package unnamed

import android.net.Uri
import com.example.research.ReSearchApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

@RunWith(RobolectricTestRunner::class)
class BulkIndexTaskTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as ReSearchApplication
    private val vm = MainViewModel(app, app.getIndexRepository(), app.getDictionaryRepository(), SavedStateHandle())
    private val e = DictionaryEntry("e", "https://h/e.txt")

    /**
     * Writes text to d.txt and loads it; all three callbacks append to seen, so seen records every
     * report in call order.
     */
    private fun load(text: String, seen: MutableList<Any?> = ArrayList()) = runBlocking {
        vm.loadDictionaryFile(File(tmp.root, "d.txt").apply { writeText(text) }.path, File("d.txt"), { seen.add(it) }, { seen.add(it) }, { seen.add(it) }) }

    @Test
    fun checkPendingItemsLooksAtBothFiles() = runBlocking {
        val folder = Uri.fromFile(tmp.root)
        fun check(vararg ops: String, items: List<DictionaryEntry> = listOf(e)) = runBlocking { checkPendingItems(items, vm.indexRepository, folder, ops.toList()) }
        // With no names given, the enabled remote entry alone is not pending, while a disabled
        // copy plus a local path entry is.
        assertFalse(check())
        assertTrue(check(items = listOf(e.copy(enabled = false), DictionaryEntry("f", "/local/f.txt"))))
        // Listing e.txt is enough. Listing e.txt.bin alone is not, until e.txt also exists in the
        // store's dictionary directory.
        assertTrue(check("e.txt"))
        assertFalse(check("e.txt.bin"))
        File(vm.store.dictionaryDir).apply { mkdirs() }.resolve("e.txt").writeText("")
        assertTrue(check("e.txt.bin"))
        // A file: uri with no path reports pending.
        assertTrue(checkPendingItems(listOf(e), vm.indexRepository, Uri.parse("file:"), emptyList<Any>()))
    }

    @Test
    fun loadDictionaryFileReportsAndCounts() {
        val seen = ArrayList<Any?>()
        // 1001 tab-separated lines give a count of 1001. The callbacks report 1000 and then 1001,
        // while progress stays at 1000.
        assertEquals(1001, load((0..1000).joinToString("\n") { "w$it\tx" }, seen))
        assertEquals(listOf(1000, 1001), seen)
        assertEquals(1000, vm.progress.value)
        assertEquals("Writing final index", vm.status.value)
    }

    @Test
    fun indexMatchesKeepsOrderAndDropsMisses() = runBlocking {
        // Two AtomicIntegers and an AtomicLong receive the counts; after the call they read 3, 3
        // and 2.
        val counts = listOf(AtomicInteger(), AtomicInteger(), AtomicLong())
        val matches = listOf(SearchMatch("Apple", "fruit", 1), SearchMatch("Car", "fruit", 3), SearchMatch("Pineapple", "tree", 2))
        val found = indexMatches(this, matches, "apple", false, counts[0] as AtomicInteger, counts[1] as AtomicInteger, counts[2] as AtomicLong)
        assertEquals(listOf("Apple", "Pineapple"), found.map { it.term })
        assertEquals("[3, 3, 2]", counts.toString())
        // With true, FRUIT matches the second field regardless of case, so Apple and Car come back
        // in list order.
        assertEquals(listOf("Apple", "Car"), indexMatches(this, matches, "FRUIT", true, AtomicInteger(), AtomicInteger(), AtomicLong()).map { it.term })
    }

    @Test
    fun addTokensAddsFoundWordsOnce() = runBlocking {
        load("word\tw\nother\to")
        // Only "word" is added: padding is trimmed, and the blank token, the 2049-character token
        // and the unknown "missing" add nothing. "WORD" does not add it a second time.
        addTokens(vm, listOf(" word ", "", "o".repeat(2049), "WORD", "missing"))
        assertEquals(listOf("word"), vm.words.value)
        assertEquals(setOf("word"), vm.pendingKeys)
    }
}
