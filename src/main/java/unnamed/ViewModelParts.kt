/*
 * Adapts the view model's and the repository's flows to the Stream type that coroutine steps
 * collect, and supplies the collectors and transforms that turn them into view model state.
 * Repository flows are exposed under their own names here. One filter keeps only enabled
 * dictionaries, combine merges several data flows into one list, and the screen update appends the
 * UI values after the data values. ViewModelCollector writes each value into one of three view
 * model fields, chosen by variant. Two helpers clear the word lookup cache and reload every index
 * header.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// What CoroutineStep's cases collect and run: the view model's flows (MainViewModel) and its
// repository's and store's (DictionaryRepository), as Streams; the collectors that feed its state.


/** A flow read as `.flow` (repository.items, state.flow). */
val Stream.flow: Stream get() = this

/** A state of the view model: a Stream of its [value]. */
class StateStream(initial: Any?) : Stream {
    val source = MutableStateFlow(initial)
    /**
     * Delegating to the MutableStateFlow's value keeps writes and collect on one state, so every
     * collector sees each write.
     */
    var value: Any? by source::value

    /**
     * Collection never ends on its own, because a StateFlow never completes.
     */
    override fun collect(collector: StreamCollector, completion: Continuation<Any?>) = source.asStream().collect(collector, completion)
}

/** A flow with a `.state` (CoroutineBody) that is itself collected (CoroutineStep: settings.values). */
class StateHolder(val state: Flow<Any?>) : Stream by state.asStream()

// The store's flows (DictionaryRepository is the view model's repository, store and settings).
val DictionaryRepository.items: Stream get() = lookupCache.asStream()
val DictionaryRepository.status: Stream get() = statusFlow.asStream()
val DictionaryRepository.ioContext get() = Dispatchers.IO
val DictionaryRepository.entries: Flow<Any?> get() = defaultLookupCache
val DictionaryRepository.preferences: Stream get() = enabledFlow.asStream()
val DictionaryRepository.recent: Stream get() = wordListsFlow.asStream()
val DictionaryRepository.sortMode: Stream get() = entriesFlow.asStream()
val DictionaryRepository.layoutMode: Stream get() = sizeFlow.asStream()
val DictionaryRepository.pinned: Stream get() = versionFlow.asStream()
val DictionaryRepository.hidden: Stream get() = progressFlow.asStream()
val DictionaryRepository.values get() = StateHolder(settingsFlow)

/** Drops the cached word lookups, so that searches read the indexes again. */
fun DictionaryRepository.sync(completion: Continuation<Any?>): Any? =
    application.getIndexRepository().store.let { synchronized(it) { it.cache.clear() } }

/** IO work of the repository: reads the header of every index into the header cache. */
class RepositoryBlock(val repository: DictionaryRepository, completion: Continuation<*>?) :
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        repository.application.getIndexRepository().monitor.let { m -> m.ids().forEach { m.headerCache.load(it) { m.readHeader(it) } } }
}

/** The view model's collectors: 0 the dictionary list into its state, 1 each event as its status, 2 the screen's state. */
class ViewModelCollector(val host: MainViewModel, val variant: Int) : StreamCollector {
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? {
        when (variant) {
            0 -> host.state.value = value
            // A null event becomes an empty status rather than the text null.
            1 -> host.status.value = value?.toString().orEmpty()
            else -> host.screen.value = value as List<*>
        }
        return Unit
    }
}

/** Map 12: the enabled dictionaries of the list. */
class MappedFlow(flow: Flow<Any?>, kind: Int) : Stream by flow.map({ list -> (list as List<*>).filter { (it as DictionaryEntry).enabled } }).asStream()

/** The four-value transform of the data flows: their values as a list. */
class CombineTransform(val arity: Int, completion: Continuation<*>?) {
    // combine hands the values in the order of its flows, so the list keeps that order.
    operator fun invoke(values: Array<Any?>): List<Any?> = values.toList()
}

/** combine(flows) { transform(values) }. */
class CombinedFlow(flows: Array<Stream>, transform: CombineTransform, kind: Int) :
    Stream by (combine(flows.map { it.asFlow() }) { transform(it) }).asStream()

/** The screen state of the combined data and UI values: all of them, in order. */
class ScreenUpdate(val host: MainViewModel, completion: Continuation<*>?) {
    // Data values come first, then UI values; for example, [a, b] and [c] give [a, b, c]. Both
    // must be Lists, or the cast throws.
    operator fun invoke(data: Any?, ui: Any?): List<Any?> = (data as List<*>) + (ui as List<*>)
}

/** combine's transform: emits the update of the two values. */
class TransformBlock(val update: ScreenUpdate, completion: Continuation<*>?, val arity: Int) :
    Function3<FlowCollector<Any?>, Array<Any?>, Continuation<Any?>, Any?> {
    /**
     * Only values[0] and values[1] reach the update; any further values are ignored, and fewer
     * than two throws an index error.
     */
    override fun invoke(collector: FlowCollector<Any?>, values: Array<Any?>, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { collector.emit(update(values[0], values[1])) }
}
