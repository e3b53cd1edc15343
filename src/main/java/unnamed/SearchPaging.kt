/*
 * Builds the paging side of a search. QueryPagingSource wraps a ResultMerger whose runQuery
 * answers each load. SourceFactoryLambda gives PageFetcher the same source until it is invalid,
 * and then a new one for the same query. PagerHandle exposes the fetcher's generations and its
 * retry bus, and the receivers route UI retries, refreshes and viewport hints back to the pager
 * and its snapshot. SourceReader keeps the read state of one source: its cursor token, the last
 * page of entries read and how many of them are taken.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_PROPERTY_TYPE", "EXPOSED_RECEIVER_TYPE", "EXPOSED_SUPER_INTERFACE", "EXPOSED_PARAMETER_TYPE")
@file:OptIn(androidx.paging.ExperimentalPagingApi::class)

package unnamed

import androidx.paging.ConflatedEventBus
import androidx.paging.HintReceiver
import androidx.paging.PageEvent
import androidx.paging.PageFetcher
import androidx.paging.PageFetcherSnapshot
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.UiReceiver
import androidx.paging.ViewportHint
import kotlinx.coroutines.flow.Flow
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// Search paging: ResultMerger is the paging source of one query over the dictionaries' indexes.

/** A page that only appends: the next key and the counts, no previous key. */
fun SearchPage(data: List<Any>, nextKey: Batch?, itemsBefore: Int, itemsAfter: Int): PagingSource.LoadResult<Batch, Any> =
    PagingSource.LoadResult.Page(data, null, nextKey, itemsBefore, itemsAfter)

/** A dictionary to search: [sourceId] is its index id, [display] the name the user gave it. */
data class IndexSource(val name: String, val sourceId: String, val enabled: Boolean = true, val display: SourceDisplay = SourceDisplay(""))
data class SourceDisplay(val text: String)

/** The paging key: where each source goes on. */
data class Batch(val cursors: List<SourceCursor>)
data class SourceCursor(val index: Int, val token: Any)

/** An entry found in source: [timestamp] is when its index was written. */
data class SourceEntry(val key: String, val text: String, val timestamp: Long, val source: String = "", val sourceId: String = "") {
    // Returns a copy tagged with the source's name and id. SourceReader builds entries without
    // these, so they keep their empty defaults until then.
    fun withSource(name: String, id: String) = copy(source = name, sourceId = id)
}
data class EntryKey(val sourceIndex: Int, val timestamp: Long, val key: String)
/**
 * Pairs an entry with the cursor the scan reported as next for it.
 */
class ReaderItem(val entry: SourceEntry, val token: PageCursor?)

class Store(val cache: MutableMap<Any?, Any?>)

/** Reads the source at [index] of the merger's items from the cursor [token], a page at a time. */
class SourceReader(val merger: ResultMerger, val index: Int, var token: Any?) {
    /**
     * Index of the next untaken entry. load reads a new page only once this reaches entries.size.
     */
    var position = 0
    var entries: List<ReaderItem> = emptyList()

    /** Once every entry read is taken, reads the next page from token; an empty page ends the source. */
    suspend fun load(pageSize: Int) {
        // Entries remain, so nothing is read. The caller must advance position for the next page
        // to be fetched.
        if (position < entries.size) return
        // A null token marks an ended source: load returns and leaves the old entries in place,
        // with position at their end.
        val cursor = token as PageCursor? ?: return
        // The cast assumes the merger's items hold an IndexSource at index.
        val id = (merger.items[index] as IndexSource).sourceId
        // Every entry of the page gets the index file's modification time. File.lastModified
        // returns 0 when the file is missing.
        val time = File(merger.source.dir, "$id.idx").lastModified()
        // Each entry takes the scan's term and text plus the file time, keeps source and sourceId
        // at their defaults, and is paired with the scan's next cursor.
        entries = PageScanner(merger.source, id, cursor, pageSize).scan().map { ReaderItem(SourceEntry(it.entry.term, it.entry.text, time), it.next) }
        // Reset so taking starts from the first entry of the new page.
        position = 0
        // An empty page clears token, so every later load returns at once.
        if (entries.isEmpty()) token = null
    }
}

/** The first page: CoroutineBody kind 21 reads INITIAL_SIZE entries of each enabled source at the query's prefix and ranks them. */
class InitialLoad(arity: Int, completion: Continuation<*>?, val merger: ResultMerger) : SuspendLambdaBase(arity, completion) {
    /**
     * Guards against starting firstPage twice; once it is set, a resumption returns the result it
     * receives.
     */
    private var started = false

    override fun invokeSuspend(result: Any?): Any? {
        // A failure delivered on resumption is rethrown before anything else runs.
        ResultChecks.throwOnFailure(result)
        if (started) return result
        started = true
        // Passes this as the continuation, so a resumption re-enters invokeSuspend, where started
        // routes the result straight out.
        return callSuspend(this) { firstPage(merger) }
    }

    companion object {
        /**
         * Three times the pager's pageSize of 20, the same ratio as PagingConfig's default
         * initialLoadSize.
         */
        const val INITIAL_SIZE = 60
    }
}

/** The PagingSource of a query over the sources [filters] (ResultMerger's runQuery is its load). */
class QueryPagingSource(service: IndexMonitor, filters: List<*>, query: String) : PagingSource<Batch, Any>() {
    /**
     * One merger per source. It keeps the service, filters and query, which the factory reuses to
     * build a replacement.
     */
    val merger = ResultMerger(service, filters, query)
    /**
     * The cast expects runQuery to return a LoadResult; any other value fails here with
     * ClassCastException.
     */
    override suspend fun load(params: LoadParams<Batch>) = merger.runQuery(params) as PagingSource.LoadResult<Batch, Any>
    /**
     * With a null refresh key, a new source loads from its start rather than near the last item
     * viewed.
     */
    override fun getRefreshKey(state: PagingState<Batch, Any>): Batch? = null
}

/** Pager's source factory: the source, or a new one for the same query once it is invalid. */
class SourceFactoryLambda(arity: Int, completion: Continuation<*>?, var source: QueryPagingSource) : Function1<Continuation<Any?>, Any?> {
    /**
     * PageFetcher calls this for every generation. The held source is returned until it is
     * invalidated; then a new one is built from the old merger's service, items and query and kept
     * for later calls.
     */
    override fun invoke(completion: Continuation<Any?>): Any? {
        if (source.invalid) source = source.merger.let { QueryPagingSource(it.source, it.items, it.query) }
        return source
    }
}

/** The pager's settings. */
class PagerSettings(val variant: Int) {
    val config = PagingConfig(pageSize = 20)
}

/** Paging's PageFetcher over the factory: [flow] gives a PagingData a generation; [retryEvents] is its retry bus. */
class PagerHandle(factory: SourceFactoryLambda, settings: PagerSettings) {
    /**
     * On the JVM a suspend () -> T is a Function1 that takes the continuation, which is the shape
     * of SourceFactoryLambda.invoke. The null initial key starts the first load with no key.
     */
    private val fetcher = PageFetcher(factory as suspend () -> PagingSource<Batch, Any>, null, settings.config)
    /**
     * Each PagingData the fetcher emits is one generation, and every refresh emits the next one.
     */
    val flow: Stream = (fetcher.flow as Flow<Any?>).asStream()
    /**
     * Reads PageFetcher's private retryEvents by reflection, so that PagerUiReceiver can send
     * retries on the fetcher's own bus. The field name has to match Paging's.
     */
    val retryEvents: Any = PageFetcher::class.java.getDeclaredField("retryEvents").apply { isAccessible = true }.get(fetcher)

    /**
     * Makes the fetcher start a new generation with a source taken from the factory.
     */
    fun refresh() = fetcher.refresh()
}

/** A generation of a pager: the snapshot that loads its pages. */
class PageSnapshot(val fetcher: PageFetcherSnapshot<Any, Any>)
val PageFetcherSnapshot<*, *>.pageEvents: Stream get() = (pageEventFlow as Flow<Any?>).asStream()

/** PageFetcher's PagerUiReceiver: retry goes to the pager's retry bus, refresh to the pager. */
class PagerUiReceiver(val pager: PagerHandle, val retryEventBus: Any) : UiReceiver {
    /**
     * The bus is conflated, so retries sent before the fetcher reads one merge into a single
     * retry.
     */
    override fun retry() = (retryEventBus as ConflatedEventBus<Unit>).send(Unit)
    override fun refresh() = pager.refresh()
}

/** PageFetcher's PagerHintReceiver: the presenter's hints go to the snapshot. */
class PagerHintReceiver(val pageFetcherSnapshot: PageFetcherSnapshot<*, *>, val variant: Byte) : HintReceiver {
    override fun accessHint(viewportHint: ViewportHint) = pageFetcherSnapshot.accessHint(viewportHint)
}

/** The onEach action of a generation's page events (Paging's verbose "Sent" log, which is off). */
fun SuspendBlock(arity: Int, completion: Continuation<*>?, variant: Byte) = SuspendBlock { Unit }

/** PagingData.empty()'s cached event: a refresh with one empty page. */
class PlainLambda(val variant: Byte) : Function0<Any?> {
    /**
     * Builds a new empty PagingData on every call and keeps only its cached event.
     */
    override fun invoke(): Any? = PagingData.empty<Any>().cachedEvent()
}

fun StaticPageEvent(): Any = PageEvent.StaticList<Any>(emptyList())

/** A PagingData of the page events of [flow]. */
fun PagingData(flow: Stream, uiReceiver: Any, hintReceiver: Any, cachedPageEvent: Function0<Any?>): PagingData<Any> =
    PagingData(flow.asFlow() as Flow<PageEvent<Any>>, uiReceiver as UiReceiver, hintReceiver as HintReceiver, cachedPageEvent as () -> PageEvent.Insert<Any>?)

/** cachedIn's MulticastedPagingData: [parent], whose pages are to be shared in [scope]. */
class HostedPage(val scope: CoroutineScope, val parent: PagingData<Any>)
