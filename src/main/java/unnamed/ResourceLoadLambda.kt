/*
 * A three-argument suspend lambda that takes a collector and an item, and emits something built
 * from the item depending on variant. Variant 0 wraps PagingData in a HostedPage bound to the
 * CoroutineScope held in data. Variant 1 builds PagingData from a snapshot's fetcher events and
 * the pager's retry events. Any other variant turns a pair of query and filters into a paged
 * stream and emits all of it. Each invoke runs on a new instance, and resumed marks the second
 * entry after the emission, which returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import androidx.paging.PagingData
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class ResourceLoadLambda(
    val variant: Byte,
    completion: Continuation<Any?>?,
    val data: Any?,
) : SuspendLambdaBase(3, completion), Function3<Any?, Any?, Any?, Any?> {

    var resumed: Boolean = false
    /**
     * invoke sets this for a single run; the last variant clears it, together with value, before
     * emitAll.
     */
    var collector: StreamCollector? = null
    var value: Any? = null

    override fun invoke(coll: Any?, item: Any?, completion: Any?): Any? {
        val self = ResourceLoadLambda(variant, completion as Continuation<Any?>, data)
        self.collector = coll as StreamCollector
        self.value = item
        return self.invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        var outcome: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        ResultChecks.throwOnFailure(result)
        // Second entry: the emission has finished.
        if (resumed) return outcome
        when (variant.toInt()) {
            0 -> {
                val downstream = collector!!
                val page = HostedPage(data as CoroutineScope, value as PagingData<Any>)
                resumed = true
                if (downstream.emit(page, this) === suspended) {
                    outcome = suspended
                }
            }
            1 -> {
                val pager = data as PagerHandle
                val downstream = collector!!
                val snapshot = value as PageSnapshot
                val events = snapshot.fetcher.pageEvents
                // Variant 1 rebuilds paged data from the snapshot's fetcher events, bound to this
                // pager's retry events.
                val mapper = SuspendBlock(2, null, 2)
                val mapped = TransformingFlow(events, mapper, 3)
                val retryEvents = pager.retryEvents
                val receiver = PagerUiReceiver(pager, retryEvents)
                val hints = PagerHintReceiver(snapshot.fetcher, 1)
                // PagingData's default cached event: none.
                val cache = { null }
                val paged = PagingData(mapped, receiver, hints, cache)
                resumed = true
                if (downstream.emit(paged, this) === suspended) {
                    outcome = suspended
                }
            }
            else -> {
                val downstream = collector
                val picked = value
                // value must be a Pair of a String query and a List of filters; any other shape
                // makes these casts fail.
                val pair = picked as Pair<*, *>
                val query = pair.first as String
                val filters = pair.second as List<*>
                val pages: Stream
                // For example, a query made only of spaces is blank, so no paging source is
                // created for it.
                if (query.isBlank()) {
                    // A blank query yields a single empty page set.
                    val emptyEvents = CombiningFlowBlock(StaticPageEvent(), 4)
                    val cachedEvent = PlainLambda(12)
                    val empty = PagingData(emptyEvents, PagingData.NOOP_UI_RECEIVER, PagingData.NOOP_HINT_RECEIVER, cachedEvent)
                    pages = CombiningFlowBlock(empty, 4)
                } else {
                    val settings = PagerSettings(8)
                    // A non-blank query builds a QueryPagingSource over the IndexMonitor in data,
                    // the filters and the query, and pages it through a PagerHandle.
                    val source = QueryPagingSource(data as IndexMonitor, filters, query)
                    val factory = SourceFactoryLambda(1, null, source)
                    pages = PagerHandle(factory, settings).flow
                }
                // The downstream collector is already held in a local, so both fields are cleared
                // before emitAll; a resume only reads resumed.
                collector = null
                value = null
                resumed = true
                if (FlowOps.emitAll(downstream!!, pages, this) === suspended) {
                    outcome = suspended
                }
            }
        }
        return outcome
    }
}
