/*
 * Reads one page of entries from a word's index file, starting at the cursor's saved byte offset.
 * Reading stops at pageSize results, at the last entry, or at the first term whose lowercase form
 * lacks the cursor's prefix. Each result carries a cursor to resume after it, or null after the
 * final entry.
 */
package unnamed

import java.util.Locale
import kotlinx.coroutines.yield

class PageScanner(
    private val indexMonitor: IndexMonitor,
    private val word: String,
    private val cursor: PageCursor,
    private val pageSize: Int,
) {
    suspend fun scan(): List<PageResult> {
        val index = indexMonitor.headerCache.load(word) { indexMonitor.readHeader(word) }
        // A cursor already past the last entry returns an empty page without opening the file.
        if (cursor.index >= index.entryCount) return emptyList()

        return indexMonitor.openFile(word).use { file ->
            file.raf.seek(cursor.offset)
            val list = ArrayList<PageResult>(pageSize)
            var offset = cursor.index
            var count = 0
            while (offset < index.entryCount && list.size < pageSize) {
                // Give other coroutines a chance to run during long scans
                if (count % 1000 == 0) {
                    // Runs on the first pass too, since count starts at 0.
                    yield()
                }
                count++
                val item = indexMonitor.readEntry(file, index)
                val lower = item.term.lowercase(Locale.ROOT)
                // The mismatching entry has been read but is neither returned nor counted in
                // offset.
                if (!lower.startsWith(cursor.prefix)) {
                    break
                }
                offset++
                val next = if (offset < index.entryCount) {
                    // filePointer is read after the entry, so it marks where the next entry
                    // starts. With entryCount 6 and cursor index 5, offset becomes 6 and next is
                    // null.
                    PageCursor(offset, file.raf.filePointer, cursor.prefix)
                } else {
                    null
                }
                list.add(PageResult(item.copy(lower), next))
            }
            list
        }
    }
}
