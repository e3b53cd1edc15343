/*
 * Support types for CoroutineBody's numbered kinds. Most wrap a suspend API (MutatorMutex, scroll,
 * flows, channels, frame clocks, DataStore, paging) so a caller can pass its continuation by hand
 * through callSuspend. Each kind object keeps its inputs as fields and passes them on:
 * PriorityTask runs a PairTask under a MutatorMutex, SerialExecutor runs tasks one at a time under
 * a Mutex, and the collectors filter, deduplicate, index or forward flow values. FeedRepository
 * publishes a Loaded value into its state, and SearchTask gives one to its completion. The search
 * path runs firstPage, which starts kind 21 in a scope of its own; SourceSearchTask reads one
 * source's first entries, and RelevanceComparator orders them.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_FUNCTION_RETURN_TYPE")

package unnamed

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.MutablePreferences
import androidx.paging.PagingSource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// What CoroutineBody's kinds act on: Compose interactions, mutators, frame clocks and snapshot
// flows, kotlinx flows and channels, and the app's feeds, documents, articles and search.

/** A compiled suspend predicate or block (value, continuation) called from suspend code. */
private suspend fun Function2<Any?, Continuation<Any?>, Any?>.call(value: Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { invoke(value, it) }

// Kinds 2 and 22: a controller moved to a preset under its MutatorMutex; work on a serial queue.

enum class Presets { absent, present }

data class PresetRequest(val preset: Presets)

/** A component state (shown or hidden) whose changes run under [lock]. */
class PresetController(@JvmField val lock: MutatorMutex = MutatorMutex()) {
    /**
     * A Compose snapshot state, so readers recompose when preset changes. It is null until first
     * set.
     */
    var preset: Presets? by mutableStateOf<Presets?>(null)
}

/** Merged `suspend () -> Any?` blocks: 4 moves the controller to the request's preset; 5 runs the handler's work on a value. */
class PairTask(val first: Any?, val second: Any?, completion: Continuation<Any?>?, val variant: Int) :
    Function1<Continuation<Any?>, Any?> {
    /**
     * Variant 4 sets the preset without suspending. Any other variant runs the handler's suspend
     * work on second through callSuspend.
     */
    override fun invoke(completion: Continuation<Any?>): Any? =
        if (variant == 4) (first as PresetController).preset = (second as PresetRequest).preset
        else callSuspend(completion) { (first as SessionHandler).work(second) }
}

/** MutatorMutex.mutate's block: runs [block] under [mutex] at [priority]. */
class PriorityTask(val priority: MutatePriority, val mutex: MutatorMutex, val block: PairTask, completion: Continuation<Any?>?, val variant: Int) :
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * MutatorMutex.mutate cancels a running mutation of equal or lower priority before it runs
     * block. It throws CancellationException when the running one has higher priority.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { mutex.mutate(priority, block as suspend () -> Any?) }
}

/** A session's handler: its work, run one call at a time on [queue]. */
class SessionHandler(@JvmField val queue: SerialExecutor, val work: suspend (Any?) -> Unit)

class SerialExecutor(private val mutex: Mutex = Mutex()) {
    /**
     * withLock runs tasks one at a time, and the lock is released even when a task throws.
     */
    fun execute(task: PairTask, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { mutex.withLock { (task as suspend () -> Any?)() } }
}

/** Kind 28: a scrollable (or draggable) state whose scrolls are its mutations. */
class MutatorHolder(@JvmField val mutator: ScrollableState)

/**
 * The cast makes block a function with ScrollScope as its receiver, run through the state's scroll
 * at priority.
 */
fun ScrollableState.mutate(priority: MutatePriority, block: Function2<Any?, Any?, Any?>, completion: Continuation<Any?>): Any? =
    callSuspend(completion) { scroll(priority, block as suspend ScrollScope.() -> Unit) }

// Kind 3: the text-input session body.

/** suspendCancellableCoroutine's continuation, with the mode first. */
fun CancellableWaiter(mode: Int, delegate: Continuation<Any?>) = CancellableContinuationImpl(delegate, mode)

/** On cancellation of a session: the input stops and the session is closed. */
class CancelAction(val session: Any?, val host: InputSessionHost, val variant: Int) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        host.textInput.commands.send(TextInputCommand.StopInput)
        host.textInput.session.set(null)
    }
}

// Kind 4: a popup following its host view once a frame.

/** An InfiniteAnimationPolicy in the context takes the frame loop over: nothing is run here. */
fun Failures.frameOverridden() = Unit

// Kinds 5 to 11, 20, 26 and 27: flows, collectors and channels.

/** What a stream of events is applied to. */
fun interface EventTarget {
    fun onEvent(event: Any?)
}

class EventCollector(val target: EventTarget) : StreamCollector {
    /**
     * Applies each event at once and returns its result, so collecting never suspends here.
     */
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = target.onEvent(value)
}

/** An on/off switch (a Compose state). */
class Toggle(enabled: Boolean) {
    /**
     * Snapshot state: Compose readers of enabled recompose when it changes.
     */
    var enabled by mutableStateOf(enabled)

    fun isEnabled(): Boolean = enabled
}

/** A lock that keeps user input out while held; [priority] is the holder's. */
class InputLock(private val mutex: Mutex = Mutex()) {
    /**
     * Set only after the lock is taken and cleared in release before unlock, so it is null
     * whenever release has freed the lock.
     */
    var priority: MutatePriority? = null

    /**
     * Suspends until the mutex is free, and records priority only after the lock is held.
     */
    fun acquire(priority: MutatePriority, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { mutex.lock(); this.priority = priority }

    fun isHeld(): Boolean = mutex.isLocked

    /**
     * Must follow a successful acquire: unlocking a mutex that is not locked throws.
     */
    fun release() {
        priority = null
        mutex.unlock()
    }
}

object Transfers {
    /** emitAll(channel): every element until the channel is closed. */
    @JvmStatic
    fun transfer(source: ReceiveChannel<Any?>, target: StreamCollector, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { target.asCollector().emitAll(source) }
}

/** filter's predicate: keeps the values that are set. */
class FilterLambda(val arity: Int, completion: Continuation<Any?>?, val variant: Int) : Function2<Any?, Continuation<Any?>, Any?> {
    /**
     * Keeps every non-null value, so false and 0 pass too. It does not suspend.
     */
    override fun invoke(value: Any?, completion: Continuation<Any?>): Any? = value != null
}

/** The flow of the values of [flow] that [filter] keeps. */
class FilteredStream(val flow: Flow<Any?>, val filter: FilterLambda, val variant: Int) : Stream {
    /**
     * Each value goes through the filter's suspend call. Only a result equal to true passes, so a
     * null result drops the value.
     */
    override fun collect(collector: StreamCollector, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { flow.collect { if (filter.call(it) == true) collector.emit(it) } }
}

/**
 * (last, downstream): hands on an Int only when it differs from the last one handed on.
 * (downstream, count): hands on each value with its index, counted from the box's value (withIndex).
 */
class TrackingCollector(val box: Ref.IntRef, val downstream: StreamCollector, val counting: Boolean = false) : StreamCollector {
    /**
     * The order of the arguments picks the mode: (box, downstream) deduplicates Ints, and
     * (downstream, box) counts.
     */
    constructor(downstream: StreamCollector, count: Ref.IntRef) : this(count, downstream, true)

    /**
     * Counting: with box at 0, values a and b go on as IndexedValue(0, a) and IndexedValue(1, b),
     * since the post-increment hands on the old count. Deduplicating: with box at 5, values 5, 5
     * and 7 pass only 7, and a value that is not an Int fails the cast.
     */
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = when {
        counting -> downstream.emit(IndexedValue(box.element++, value), completion)
        value as Int == box.element -> Unit
        else -> downstream.emit(value, completion).also { box.element = value }
    }
}

/** Hands each value on to [target]: a StreamCollector, or a channel (a producer's scope) it is sent to. */
class ForwardingCollector(val target: Any?, val variant: Int) : StreamCollector {
    /**
     * A StreamCollector target gets the value directly. Any other target is cast to a
     * ProducerScope, and the value is sent, suspending while the channel is full.
     */
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? =
        if (target is StreamCollector) target.emit(value, completion) else callSuspend(completion) { (target as ProducerScope<Any?>).send(value) }
}

/** A channel flow over [flow]: produce sends its values into a producer, emitAll collects them. */
class StreamProducer(val flow: Flow<Any?>) {
    /**
     * Sends every collected value into the producer's channel, so collecting waits whenever the
     * channel is full.
     */
    fun produce(scope: ProducerScope<Any?>, completion: Continuation<Any?>): Any? = callSuspend(completion) { flow.collect { scope.send(it) } }

    fun emitAll(collector: StreamCollector, completion: Continuation<Any?>): Any? = callSuspend(completion) { collector.asCollector().emitAll(flow) }
}

/** StateReader of any state object (a State). */
fun StateReader(state: Any?, caseIndex: Int) = StateReader(state as State<Any?>?, caseIndex)

/** Writes each value into the target state. */
class StateWriter(val source: Any?, val target: Any?, val variant: Int) : StreamCollector {
    // Sets the state for every value and returns Unit without suspending.
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? {
        (target as MutableState<Any?>).value = value
        return Unit
    }
}

/** snapshotFlow's read: whether the state holds the wanted value. */
class ValueReader(val state: Any?, val wanted: Any?, val variant: Int) : Function0<Any?> {
    /**
     * Runs inside snapshotFlow, so reading state is recorded and the flow emits again after the
     * state changes.
     */
    override fun invoke(): Any? = (state as State<Any?>).value == wanted
}

/** first's predicate: a true value. */
class ValueMatcher(val arity: Int, completion: Continuation<Any?>?, val variant: Int) : Function2<Any?, Continuation<Any?>, Any?> {
    /**
     * Only the Boolean true matches. null, or a value that is not a Boolean, does not.
     */
    override fun invoke(value: Any?, completion: Continuation<Any?>): Any? = value == true
}

// Kind 12: a panel animated out, then hidden.

val AnimatedValue.offset: Float get() = animatable.value as Float

/**
 * Uses Animatable's default spec. The cast in offset throws if the Animatable does not hold a
 * Float.
 */
fun AnimatedValue.animateTo(target: Float, completion: Continuation<Any?>): Any? = callSuspend(completion) { animatable.animateTo(target) }

/**
 * Visible when created.
 */
class PanelVisibility(@JvmField val visible: MutableState<Boolean> = mutableStateOf(true))

/**
 * The animator starts at offset 0.
 */
class SlidingPanel(@JvmField val animator: AnimatedValue = AnimatedValue(Animatable(0f))) {
    @JvmField val state = PanelVisibility()
}

// Kind 13: a list written into the settings store's edit.
class SharedStore private constructor() {
    /** Records items (DictionaryItems) as the imported sources. */
    fun sync(items: List<*>, scope: MutablePreferences, completion: Continuation<Any?>): Any? = scope.putImported(items)

    companion object {
        @JvmField val INSTANCE = SharedStore()
    }
}

// Kinds 14, 15 and 29: calls, requests and a keep-alive job.
class PendingCall(@JvmField val argument: Any?)

fun interface RequestHandler {
    suspend fun take(request: Any)

    fun handle(request: Any, completion: Continuation<Any?>): Any? = callSuspend(completion) { take(request) }
}

/** A job that only keeps its scope alive until cancelled. */
class KeepAliveTask(val arity: Int, completion: Continuation<Any?>?) : Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * awaitCancellation never returns normally, so the job ends only when it is cancelled, and its
     * scope stays open until then.
     */
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? = callSuspend(completion) { awaitCancellation() }
}

// Kind 16: whether a document is empty.
object Documents {
    /** The document of a file Uri. */
    @JvmStatic
    fun describe(uri: Uri, completion: Continuation<Any?>): Any? = DocumentFile.fromTreeUri(uri)
}

// Kinds 17 and 18: the subscriptions and their refresh.
object LoadingState {
    val INSTANCE get() = this
}

data class Subscription(val url: String, val enabled: Boolean = true) {
    companion object {
        /** The address without surrounding blanks, trailing slashes or case in its scheme and host. */
        fun normalizeUrl(url: String): String {
            // trimEnd removes all trailing slashes, not just one.
            val trimmed = url.trim().trimEnd('/')
            // Without a scheme, the host starts at index 0.
            val start = trimmed.indexOf("://").let { if (it < 0) 0 else it + 3 }
            val end = trimmed.indexOf('/', start).let { if (it < 0) trimmed.length else it }
            // Only the part before the first slash after the scheme is lowercased, and the path
            // keeps its case: " HOST/Path// " becomes "host/Path".
            return trimmed.substring(0, end).lowercase() + trimmed.substring(end)
        }
    }
}

class FeedStore(list: List<Subscription> = emptyList()) {
    /**
     * A state flow: readers see the latest list, and setting a list equal to the current one emits
     * nothing.
     */
    val subscriptions = MutableStateFlow(list)
}

/** The subscriptions' repository: [state] is LoadingState during a refresh, then the refreshed list (Loaded). */
class FeedRepository(@JvmField val store: FeedStore = FeedStore()) {
    /**
     * null until the first refresh.
     */
    @JvmField val state = MutableStateFlow<Any?>(null)

    /** Keeps the given subscriptions in the store. */
    suspend fun refresh(list: List<*>) {
        // The new list is built before it is stored, so an element that is not a Subscription
        // throws and leaves the store unchanged.
        store.subscriptions.value = list.map { it as Subscription }
        // Published after the store is updated, so an observer of state finds the store already
        // holding the list.
        state.value = Loaded(list)
    }
}

/** refresh(list) with its completion. */
class RefreshTask(val repository: FeedRepository, val list: List<*>, val completion: Continuation<Any?>) {
    fun invokeSuspend(result: Result<Any?>): Any? = callSuspend(completion) { repository.refresh(list) }
}

// Kinds 23 and 24: articles and the search of the enabled sources.
data class Loaded(val value: Any?)

data class LoadError(val message: String, val cause: Throwable?)

object EmptyResults {
    val INSTANCE get() = this
}

/** Loads articles through [source] and searches the dictionaries of [index]; [sources] are the dictionaries to search. */
class ArticleLoader(
    @JvmField val source: ArticleFetcher,
    @JvmField val index: IndexMonitor,
    @JvmField val sources: StateFlow<List<IndexSource>>,
)

/** search(sources, query) with its completion: the entries of the first page of the query, Loaded. */
class SearchTask(val loader: ArticleLoader, val sources: List<*>, val query: String, val completion: Continuation<Any?>, val variant: Int) {
    /**
     * Only a Page result is expected here; any other LoadResult fails the cast.
     */
    fun invokeSuspend(result: Result<Any?>): Any? = callSuspend(completion) {
        val page = firstPage(ResultMerger(loader.index, sources, query))
        Loaded((page as PagingSource.LoadResult.Page<*, *>).data)
    }
}

/** Kind 21 in a scope of its own: the first page of [merger]'s search. */
suspend fun firstPage(merger: ResultMerger): Any? = kotlinx.coroutines.coroutineScope {
    // coroutineScope returns only after every child started in it has finished, and a failure in
    // one child cancels the others.
    suspendCoroutineUninterceptedOrReturn<Any?> { CoroutineBody(null, merger, null, 21).invoke(this, it) }
}

// Kind 21: the first page of a search (ResultMerger is the paging source), each entry a SourceEntry.
val ResultMerger.sources: List<IndexedValue<IndexSource>> get() = ready as List<IndexedValue<IndexSource>>
val SourceEntry.title: String get() = key
val SourceEntry.feedId: String get() = sourceId

/** Where the article of an entry is read: <dictionary id>/<key>. */
val SourceEntry.link: String get() = "$sourceId/$key"

/** One source's part of a page: its entries and the cursor it goes on from (none once it is read to its end). */
class SearchResult(val articles: List<SourceEntry>, val cursors: List<Any>)

/** Reads the first entries of one source at the query's prefix: (index, source, SearchResult). */
class SourceSearchTask(val source: IndexSource, val request: ResultMerger, val index: Int, completion: Continuation<Any?>?, val variant: Int) :
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? = callSuspend(completion) {
        // The seek position is found from the normalized query, in this one source.
        val reader = SourceReader(request, index, request.source.seek(source.sourceId, QueryText.normalize(request.query)))
        reader.load(InitialLoad.INITIAL_SIZE)
        // The cursor is the token of the last entry read. When the source gave no entries, the
        // list of cursors is empty.
        Triple(index, source, SearchResult(reader.entries.map { it.entry }, listOfNotNull(reader.entries.lastOrNull()?.token)))
    }
}

object Awaits {
    @JvmStatic
    fun awaitAll(pending: List<Deferred<Any?>>, completion: Continuation<Any?>): Any? = callSuspend(completion) { pending.awaitAll() }
}

object QueryText {
    fun normalize(query: String): String = DictionaryEntry.normalize(query)

    /**
     * Splits on single spaces and drops the empty pieces, so repeated or leading spaces add no
     * tokens: "a  b" gives [a, b].
     */
    fun tokenize(query: String): List<String> = query.split(' ').filter { it.isNotEmpty() }

    /**
     * sortedWith is stable, so entries that compare equal keep their order.
     */
    fun rank(articles: List<SourceEntry>, comparator: Comparator<SourceEntry>): List<SourceEntry> = articles.sortedWith(comparator)
}

/** The key equal to the query first, then keys starting with it, then keys holding more of its words; then by key. */
class RelevanceComparator(val query: String, val tokens: List<String>) : Comparator<SourceEntry> {
    private fun rank(article: SourceEntry): Int {
        val key = article.key.lowercase()
        // With query "cat" and tokens [cat, food], key "cat" ranks 0, "catalog" ranks 1, and "dog
        // food" ranks 2 + 1 = 3, since "cat" is missing from it. Only the key is lowercased; query
        // and tokens are used as given.
        return if (key == query) 0 else if (key.startsWith(query)) 1 else 2 + tokens.count { it !in key }
    }

    /**
     * Entries of equal rank are ordered by their original key, which is case-sensitive, so
     * uppercase keys come before lowercase ones.
     */
    override fun compare(a: SourceEntry, b: SourceEntry): Int = compareValuesBy(a, b, ::rank, { it.key })
}
