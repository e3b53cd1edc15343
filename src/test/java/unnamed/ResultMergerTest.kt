/*
 * Imports two dictionaries through the app's IndexRepository: "a" holds the even terms Ap000 to
 * Ap158 and "b" the odd terms Ap001 to Ap159, each with banana. It then pages a ResultMerger query
 * " AP" over them. Pages come back as lowercase keys in order, the disabled source is skipped, and
 * the returned Batch key resumes the next page without repeating entries. A missing dictionary
 * surfaces as LoadResult.Error.
 */
package unnamed

import androidx.paging.PagingSource.LoadParams
import androidx.paging.PagingSource.LoadResult
import com.example.research.ReSearchApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class ResultMergerTest {
    private val target = (RuntimeEnvironment.getApplication() as ReSearchApplication).getIndexRepository()

    /** A dictionary of the terms Ap<n> (n in [nums]) and banana, imported through the app's import. */
    private fun import(id: String, nums: IntProgression) = target.importDictionary(
        (nums.joinToString("") { "Ap%03d\t$id\n".format(it) } + "banana\t$id").byteInputStream(), File("$id.txt"), {}, {}, {}, {})

    /**
     * Lazy, so both imports run once per test instance and only when merger is first used.
     */
    private val merger by lazy {
        import("a", 0..158 step 2)
        import("b", 1..159 step 2)
        // "off" is disabled and reads dictionary "a" again, so its entries must not appear a
        // second time.
        val sources = listOf(IndexSource("a", "a", display = SourceDisplay("Aa")), IndexSource("off", "a", false), IndexSource("b", "b"))
        // Leading space and capitals in " AP" still match the lowercase ap keys.
        ResultMerger(target.monitor, sources, " AP")
    }
    private fun load(key: Batch?, size: Int) = runBlocking {
        // No key means a Refresh load; a key means an Append from that Batch.
        merger.runQuery(if (key == null) LoadParams.Refresh(null, size, false) else LoadParams.Append(key, size, false)) as LoadResult.Page<*, *>
    }
    private fun keys(from: Int, to: Int) = (from until to).map { "ap%03d".format(it) }
    private val Any.entries get() = (this as LoadResult.Page<*, *>).data.map { it as SourceEntry }

    @Test
    fun firstPageMergesTheEnabledSourcesInKeyOrder() {
        val first = load(null, 20)
        // A load size of 20 returns the 120 keys ap000 to ap119, interleaved from a and b.
        assertEquals(keys(0, 120), first.entries.map { it.key })
        // Source "a" shows its display name "Aa", while "b" without a display shows its id.
        assertEquals(listOf("Aa" to "a", "b" to "b"), first.entries.take(2).map { it.source to it.sourceId })
        val missing = runBlocking { ResultMerger(target.monitor, listOf(IndexSource("x", "none")), "a").runQuery(LoadParams.Refresh(null, 5, false)) }
        // A source whose dictionary was never imported returns an Error load result holding
        // FileNotFoundException rather than throwing.
        assertTrue((missing as LoadResult.Error<*, *>).throwable is FileNotFoundException)
    }

    @Test
    fun nextPageGoesOnFromTheReturnedKeyWithoutRepeats() {
        val next = load(load(null, 20).nextKey as Batch, 50)
        // The append returns the remaining 40 keys, ap120 to ap159; banana never matches.
        assertEquals(keys(120, 160), next.entries.map { it.key })
        assertNull(next.nextKey)
        assertEquals(emptyList<SourceEntry>(), merger.runQueryAgain())
    }

    /** The last key read again: every entry on it was seen. */
    private fun ResultMerger.runQueryAgain() = runBlocking {
        // One cursor, seeked to "ap15" in dictionary b, merged with a limit of 10.
        mergeResults(Batch(listOf(SourceCursor(2, source.seek("b", "ap15")))), 10)
    }.entries
}
