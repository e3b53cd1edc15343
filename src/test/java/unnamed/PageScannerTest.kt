/*
 * Checks that PageScanner pages through the entries of an IndexMonitor dictionary that start with
 * a prefix, resuming from each result's next cursor. The monitor is built lazily so the
 * TemporaryFolder rule has created its root before write runs.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PageScannerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val monitor by lazy {
        IndexMonitor(tmp.root, HeaderCache()).apply { write("d", listOf("apple", "Apply", "apricot", "banana").map { IndexEntry(it, it.length.toString()) }) }
    }
    private fun scan(cursor: PageCursor, size: Int) = runBlocking { PageScanner(monitor, "d", cursor, size).scan() }

    @Test
    fun pagesThroughThePrefix() {
        val first = scan(monitor.seek("d", "ap"), 2)
        // "Apply" comes back as term "apply" with its value "5" unchanged, and the page stops at
        // the size of 2.
        assertEquals(listOf(IndexEntry("apple", "5"), IndexEntry("apply", "5")), first.map { it.entry })
        assertEquals(listOf("apricot"), scan(first.last().next!!, 10).map { it.entry.term })
        // The only "ban" match carries no next cursor.
        assertNull(scan(monitor.seek("d", "ban"), 10).single().next)
        // Scanning from this cursor yields an empty list rather than failing.
        assertEquals(emptyList<PageResult>(), scan(PageCursor(4, 0, ""), 5))
    }
}
