/*
 * Tests three variants of ResourceLoadLambda, each selected by a byte, over a dictionary "d"
 * holding apple, apt and bee. Variant 0 wraps PagingData with a scope into a HostedPage. Variant 1
 * turns a PageSnapshot into PagingData linked to its pager and snapshot. Variant 2, run through
 * TransformLatestFlow on a (query, sources) pair, yields one empty page for a blank query and a
 * pager's data otherwise. The suppression lets the test reach paging's internal types such as
 * PageFetcherSnapshot and PageEvent.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import androidx.paging.PageEvent
import androidx.paging.PageFetcherSnapshot
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation

class ResourceLoadLambdaTest {
    @get:Rule val tmp = TemporaryFolder()
    private val monitor by lazy {
        IndexMonitor(tmp.root, HeaderCache()).apply { write("d", listOf("apple", "apt", "bee").map { IndexEntry(it, "") }) }
    }
    private val sources = listOf(IndexSource("d", "d"))
    private val into = Into()

    private fun run(variant: Int, data: Any?, value: Any?) =
        runBlocking { suspendCoroutineUninterceptedOrReturn<Any?> { ResourceLoadLambda(variant.toByte(), null, data).invoke(into, value, it) } }

    /** The terms of the first page that [data] loads. */
    private suspend fun firstPage(data: Any?) =
        (data as PagingData<*>).flow.filterIsInstance<PageEvent.Insert<*>>().first().pages.flatMap { it.data }.map { (it as SourceEntry).key }

    @Test
    fun cachedInWrapsEachPagingDataInItsScope() {
        val scope = CoroutineScope(Job())
        val data = PagingData.empty<Any>()
        // Variant 0 returns Unit and emits exactly one HostedPage into the collector.
        assertSame(Unit, run(0, scope, data))
        val hosted = into.out.single() as HostedPage
        assertTrue(hosted.scope === scope && hosted.parent === data)
    }

    @Test
    fun aGenerationBecomesPagingDataOfItsSnapshot() = runBlocking {
        val pager = PagerHandle(SourceFactoryLambda(1, null, QueryPagingSource(monitor, sources, "ap")), PagerSettings(8))
        // A snapshot built directly over its own "ap" QueryPagingSource, using PagingConfig(20),
        // an empty flow and a no-op callback.
        val snapshot = PageFetcherSnapshot<Any, Any>(null, QueryPagingSource(monitor, sources, "ap") as Any as androidx.paging.PagingSource<Any, Any>, PagingConfig(20), emptyFlow()) {}
        assertSame(Unit, run(1, pager, PageSnapshot(snapshot)))
        val data = into.out.single() as PagingData<*>
        // "bee" is left out because it lacks the "ap" prefix.
        assertEquals(listOf("apple", "apt"), firstPage(data))
        // The receivers keep references to the exact pager and snapshot that were passed in.
        assertTrue((data.uiReceiver as PagerUiReceiver).pager === pager && (data.hintReceiver as PagerHintReceiver).pageFetcherSnapshot === snapshot)
    }

    @Test
    fun aQueryGetsAPagerOverItsSourcesAndABlankQueryOneEmptyPage() = runBlocking {
        // Each search emits one (query, sources) pair and maps it through variant 2, which holds
        // the monitor.
        val search = { query: String -> TransformLatestFlow(flowOf<Any?>(Pair(query, sources)).asStream(), ResourceLoadLambda(2, null, monitor)) }
        suspendCoroutineUninterceptedOrReturn<Any?> { search(" ").collect(into, it) }
        // The blank query " " yields PagingData whose first event is an empty StaticList.
        assertEquals(emptyList<Any>(), ((into.out.single() as PagingData<*>).flow.first() as PageEvent.StaticList).data)
        val got = CompletableDeferred<Any?>()
        val first = object : StreamCollector {
            // Completes got with the first PagingData; the collecting job is cancelled after its
            // page is checked.
            override fun emit(value: Any?, completion: Continuation<Any?>) = got.complete(value)
        }
        val job = launch { suspendCoroutineUninterceptedOrReturn<Any?> { search("ap").collect(first, it) } }
        assertEquals(listOf("apple", "apt"), firstPage(got.await()))
        job.cancel()
    }
}
