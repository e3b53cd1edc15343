/*
 * Merges search results from several index sources into pages for a Paging library load. The
 * constructor records the index and value of each enabled source in ready. runQuery either starts
 * with an initial load or continues from a batch through mergeResults, and turns any exception
 * other than cancellation into LoadResult.Error. mergeResults reads from each source in turn by
 * smallest entry key. It drops duplicates using seen, which lasts across calls, and returns
 * cursors telling the next call where each source stopped.
 */
package unnamed

import androidx.paging.PagingSource
import java.util.ArrayList
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class ResultMerger(source: IndexMonitor, items: List<*>, query: String) {

    val source: IndexMonitor
    val items: List<*>
    val query: String
    val store: Store
    val seen: HashSet<Any> = HashSet<Any>()
    val ready: ArrayList<Any> = ArrayList<Any>()

    init {
        this.store = Store(HashMap(4))
        this.source = source
        this.items = items
        this.query = query
        // Each element is cast to IndexSource, so a list holding anything else fails here. The
        // whole IndexedValue is stored, not just the source.
        for (entry in items.withIndex()) {
            if ((entry.value as IndexSource).enabled) {
                ready.add(entry)
            }
        }
    }

    suspend fun runQuery(params: PagingSource.LoadParams<Batch>): Any? {
        try {
            val batch = params.key
            val loaded: Any? = if (batch == null) {
                // With no batch to continue from, start with an initial load. Otherwise
                // params.loadSize is the page limit.
                suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                    InitialLoad(1, continuation, this).invokeSuspend(Unit)
                }
            } else {
                mergeResults(batch, params.loadSize)
            }
            return loaded as PagingSource.LoadResult<Batch, Any>?
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return PagingSource.LoadResult.Error<Batch, Any>(e)
        }
    }

    suspend fun mergeResults(result: Batch, limit: Int): Any {
        // One reader per cursor, each resuming its source at the cursor's token.
        val readers = result.cursors.map {
            val cursor = it as SourceCursor
            SourceReader(this, cursor.index, cursor.token)
        }
        val results = ArrayList<Any>(limit)
        val added = HashSet<Any>()
        // Each load asks for at least 48 entries: a limit of 10 gives a pageSize of 48, and a
        // limit of 100 gives 100.
        val pageSize = Math.max(limit, 48)
        // results is new and empty here, so the loop runs only when limit is above 0.
        if (results.size < limit) {
            while (true) {
                for (reader in readers) {
                    reader.load(pageSize)
                }
                // Take the reader whose next entry has the smallest key
                val next = readers
                    .filter { it.position < it.entries.size }
                    .minByOrNull { (it.entries[it.position] as ReaderItem).entry.key }
                    ?: break
                val sourceIndex = next.index
                val item = next.entries[next.position] as ReaderItem
                // Advancing position and token makes the cursor built later resume after the last
                // entry taken from this reader.
                next.position++
                next.token = item.token
                val indexSource = items[sourceIndex] as IndexSource
                var sourceName = indexSource.display.text
                if (sourceName.isBlank()) {
                    sourceName = indexSource.name
                }
                val entry = item.entry.withSource(sourceName, indexSource.sourceId)
                val key = EntryKey(sourceIndex, entry.timestamp, entry.key)
                // An entry is kept only when its key is new to both earlier pages (seen) and this
                // page (added). A duplicate still moves its reader forward.
                if (!seen.contains(key) && added.add(key)) {
                    results.add(entry)
                }
                if (results.size >= limit) {
                    break
                }
            }
        }
        seen.addAll(added)
        // Readers without a token are dropped. When none are left, batch is null.
        val cursors = readers.mapNotNullTo(ArrayList()) { reader -> reader.token?.let { SourceCursor(reader.index, it) } }
        val batch = if (cursors.isNotEmpty()) {
            Batch(cursors)
        } else {
            null
        }
        return SearchPage(Objects.requireNonNull(results), batch, Int.MIN_VALUE, Int.MIN_VALUE)
    }
}
