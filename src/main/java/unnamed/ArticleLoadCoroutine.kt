/*
 * Runs one of three resumable suspend routines, picked by a fixed variant, as a hand-written state
 * machine: invoke builds a fresh instance through create and calls invokeSuspend, which switches
 * on the variant and then on label. Before each suspension the routine stores what it still needs
 * in the shared slots (saved, pending, carried, held) and advances label, so the next call of
 * invokeSuspend resumes at the matching branch. The slots mean different things per variant and
 * per label, so any edit must keep writes and reads paired. Variant 0 returns a Result, variant 1
 * the block's result, and variant 2 Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.net.Uri
import androidx.compose.foundation.MutatePriority

import com.example.research.R
import com.example.research.ReSearchApplication

import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Coroutine body shared by three suspend blocks, chosen by [variant]:
 * 0 hands the matching feed entries of the [MainViewModel] to the entry handler,
 * 1 runs a block while holding a [MutationGuard],
 * 2 loads an article into an [ArticleViewModel], using its cache when possible.
 */
class ArticleLoadCoroutine : SuspendLambdaBase, Function2<Any?, Any?, Any?> {
    /**
     * Resume point. 0 means first run; 1 and 2 mark the two suspension points of each variant, and
     * any other value is rejected with an error.
     */
    @JvmField var label: Byte = 0
    /**
     * saved, pending, carried and held are scratch slots that carry locals across a suspension;
     * their meaning depends on variant and label, as noted where they are written.
     */
    @JvmField var saved: Any? = null
    @JvmField var pending: Any? = null
    /**
     * variant, firstArg and secondArg never change after construction, so resumed branches may
     * read them again instead of saving copies.
     */
    @JvmField val variant: Byte
    @JvmField val firstArg: Any?
    @JvmField val secondArg: Any?
    @JvmField var carried: Any? = null
    @JvmField var held: Any? = null

    /**
     * Variant 0 constructor: a null urls list makes the routine fetch the entries itself through
     * the view model's store.
     */
    constructor(
        urls: List<*>?,
        viewModel: MainViewModel,
        uri: Uri,
        selection: Set<*>,
        completion: Continuation<*>?
    ) : super(2, completion) {
        variant = 0
        carried = urls
        held = viewModel
        firstArg = uri
        secondArg = selection
    }

    /**
     * Constructor for variants 1 and 2; firstArg and secondArg hold the guard and block, or the
     * view model and article reference.
     */
    constructor(first: Any?, second: Any?, completion: Continuation<*>?, variant: Byte) : super(2, completion) {
        this.variant = variant
        firstArg = first
        secondArg = second
    }

    /**
     * Each call builds a new instance through create and runs that instance, so this one is left
     * untouched. All three branches do the same thing.
     */
    override fun invoke(first: Any?, second: Any?): Any? {
        val variant = this.variant
        val unit = Unit
        val scope = first as CoroutineScope
        val completion = second as Continuation<Any?>
        return when (variant.toInt()) {
            0 -> (create(completion, scope) as ArticleLoadCoroutine).invokeSuspend(unit)
            1 -> (create(completion, scope) as ArticleLoadCoroutine).invokeSuspend(unit)
            else -> (create(completion, scope) as ArticleLoadCoroutine).invokeSuspend(unit)
        }
    }

    /**
     * For variant 1 the incoming value (the scope) is kept in carried, because label 0 reads the
     * scope's Job from it.
     */
    override fun create(completion: Continuation<*>?, value: Any?): Continuation<Any?> {
        return when (variant.toInt()) {
            0 -> ArticleLoadCoroutine(carried as List<*>?, held as MainViewModel, firstArg as Uri, secondArg as Set<*>, completion)
            1 -> {
                val coroutine = ArticleLoadCoroutine(firstArg as MutationGuard, secondArg as SuspendBlock, completion, 1.toByte())
                coroutine.carried = value
                coroutine
            }
            else -> ArticleLoadCoroutine(firstArg as ArticleViewModel, secondArg as ArticleRef, completion, 2.toByte())
        }
    }

    /**
     * A return of COROUTINE_SUSPENDED hands control back; the coroutine machinery later calls this
     * method again with the awaited result in value.
     */
    override fun invokeSuspend(value: Any?): Any? {
        when (variant.toInt()) {
            0 -> {
                var viewModel = held as MainViewModel
                val suspended = COROUTINE_SUSPENDED
                val label = this.label.toInt()
                if (label != 0 && label != 1 && label != 2) {
                    error("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                // On the first run value is the start value, and throwOnFailure rethrows it if it
                // holds a failure.
                if (label == 0) {
                    ResultChecks.throwOnFailure(value)
                }
                // Failures are handed back as a result value instead of being thrown.
                val outcome: Any? = try {
                    val entries: Iterator<*>
                    // Label 2: resumed after the entry handler, so the remaining entries continue
                    // from the saved iterator.
                    if (label == 2) {
                        entries = pending as Iterator<*>
                        viewModel = saved as MainViewModel
                        ResultChecks.throwOnFailure(value)
                        (value as Result<Any?>).value
                    } else {
                        val loaded: List<*>
                        // Label 1: resumed after listEntries, whose result arrives as value.
                        if (label == 1) {
                            ResultChecks.throwOnFailure(value)
                            loaded = value as List<*>
                        } else {
                            val given = carried as List<*>?
                            if (given != null) {
                                loaded = given
                            } else {
                                // label is set to 1 before the call, so that a suspended
                                // listEntries resumes in the branch that reads value as the list.
                                val store = viewModel.documents as EntryStore
                                val uri = firstArg as Uri
                                this.label = 1
                                val listed = store.listEntries(uri, this)
                                if (listed === suspended) {
                                    return suspended
                                }
                                loaded = listed as List<*>
                            }
                        }
                        // The key list is sized from loaded through sizeOrDefault, with 10 as the
                        // fallback argument.
                        val keys = ArrayList<Any?>(CollectionHelpers.sizeOrDefault(loaded, 10))
                        val iterator = loaded.iterator()
                        while (iterator.hasNext()) {
                            keys.add((iterator.next() as FeedEntry).key)
                        }
                        // selectKept receives every entry key plus the selection set, and only
                        // entries accepted by the predicate built from its result reach the
                        // handler.
                        val kept = viewModel.selectKept(keys, secondArg as Set<*>)
                        val sequence = IterableSequence(loaded, 0.toByte())
                        val predicate = SetPredicate(kept, 0.toByte())
                        val filtered = FilteredSequence(sequence, true, predicate)
                        entries = FilteredIterator(filtered)
                    }
                    while (entries.hasNext()) {
                        val entry = entries.next() as FeedEntry
                        val handler = SharedInstances.entryHandler
                        val application = viewModel.application as ReSearchApplication
                        val uri = entry.uri
                        this.saved = viewModel
                        this.pending = entries
                        this.label = 2
                        // The handler may suspend. The view model and the iterator saved above let
                        // label 2 carry on with the next entry rather than starting over.
                        if (handler.handle(application, uri, this) === suspended) {
                            return suspended
                        }
                    }
                    // Reached once every entry has been handled, or at once if the filter left
                    // none.
                    Unit
                } catch (e: Exception) {
                    createFailure(e)
                }
                // Success and failure both come back as a Result value rather than as a thrown
                // exception.
                return Result<Any?>(outcome)
            }
            1 -> {
                var guard = firstArg as MutationGuard
                val suspended = COROUTINE_SUSPENDED
                val label = this.label.toInt()
                val lock: SuspendLock
                val mutation: Mutation
                var outcome = value
                var failure: Throwable? = null
                // Label 2: resumed after the block. A failure is captured, not thrown, so the
                // cleanup below still runs.
                if (label == 2) {
                    guard = held as MutationGuard
                    lock = saved as SuspendLock
                    mutation = carried as Mutation
                    try {
                        ResultChecks.throwOnFailure(value)
                    } catch (e: Throwable) {
                        failure = e
                    }
                } else {
                    val block: SuspendBlock
                    if (label == 0) {
                        ResultChecks.throwOnFailure(value)
                        // The Mutation is tied to the Job of the launching scope, so a later
                        // mutation can cancel this one.
                        val element = (carried as CoroutineScope).coroutineContext.get(Job)
                        mutation = Mutation(element as Job)
                        val current = guard.current
                        // Install this mutation, interrupting the one it replaces.
                        claim@ while (true) {
                            val previous = current.get() as Mutation?
                            if (previous != null) {
                                val priority = MutatePriority.Default
                                // MutatePriority.Default is below the running mutation's priority,
                                // so the new call gives up and leaves the running mutation in
                                // place.
                                if (priority.compareTo(previous.priority) < 0) {
                                    throw CancellationException("Current mutation had a higher priority")
                                }
                            }
                            // The inner loop retries the swap while the slot still holds previous.
                            // If another caller replaced it, the outer loop re-reads the slot and
                            // checks the priority again.
                            do {
                                if (current.compareAndSet(previous, mutation)) {
                                    if (previous != null) {
                                        // The replaced mutation's Job is cancelled only after this
                                        // one is installed.
                                        previous.job.cancel(MutationInterrupted("Mutation interrupted"))
                                    }
                                    break@claim
                                }
                            } while (current.get() === previous)
                        }
                        // State is stored with label 1 before waiting on the lock. At this point
                        // pending holds the guard and held holds the block.
                        lock = guard.lock
                        block = secondArg as SuspendBlock
                        this.carried = mutation
                        this.saved = lock
                        this.held = block
                        this.pending = guard
                        this.label = 1
                        if (lock.acquire(this) === suspended) {
                            return suspended
                        }
                    } else if (label == 1) {
                        // Label 1: resumed after the lock was acquired, so the lock is now held.
                        guard = pending as MutationGuard
                        block = held as SuspendBlock
                        lock = saved as SuspendLock
                        mutation = carried as Mutation
                        ResultChecks.throwOnFailure(value)
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // The slots are rearranged for label 2: held now holds the guard and pending
                    // is cleared, because the block is no longer needed once it runs.
                    try {
                        this.carried = mutation
                        this.saved = lock
                        this.held = guard
                        this.pending = null
                        this.label = 2
                        val returned = block.run(this)
                        if (returned === suspended) {
                            return suspended
                        }
                        outcome = returned
                    } catch (e: Throwable) {
                        failure = e
                    }
                }
                // On failure the guard slot is cleared, the error is rethrown, and the lock is
                // released in the catch before the error propagates further.
                if (failure != null) {
                    try {
                        val current = guard.current
                        // The slot is cleared only while it still holds this mutation. A newer
                        // mutation that already replaced it is left alone.
                        while (!current.compareAndSet(mutation, null) && current.get() === mutation) {
                        }
                        throw failure
                    } catch (e: Throwable) {
                        lock.release(null)
                        throw e
                    }
                }
                // Success path: clear the slot the same way, then release the lock and return the
                // block's result.
                try {
                    val current = guard.current
                    do {
                        if (current.compareAndSet(mutation, null)) {
                            break
                        }
                    } while (current.get() === mutation)
                } catch (e: Throwable) {
                    lock.release(null)
                    throw e
                }
                lock.release(null)
                return outcome
            }
            else -> {
                // Variant 2 sets the view model's state to loading, then to loaded or error.
                val suspended = COROUTINE_SUSPENDED
                val label = this.label.toInt()
                var current = value
                val key: String
                val fetched: FetchResult
                val model: ArticleViewModel
                val ref: ArticleRef
                // Label 2: resumed after parsing, so key, fetch result, model and reference all
                // come from the slots.
                if (label == 2) {
                    ref = carried as ArticleRef
                    model = pending as ArticleViewModel
                    fetched = held as FetchSuccess
                    key = saved as String
                    ResultChecks.throwOnFailure(current)
                } else {
                    // Label 1: resumed after the fetch, and value holds the FetchResult.
                    if (label == 1) {
                        key = saved as String
                        ResultChecks.throwOnFailure(current)
                    } else if (label == 0) {
                        ResultChecks.throwOnFailure(current)
                        val loadingState = (firstArg as ArticleViewModel).state
                        val loadingRef = secondArg as ArticleRef
                        // Each state change retries compareAndSet against a fresh snapshot until
                        // no concurrent write intervenes.
                        do {
                            val snapshot = loadingState.value
                            val id = loadingRef.id
                        } while (!loadingState.compareAndSet(snapshot, ArticleLoading(id)))
                        val keyRef = secondArg as ArticleRef
                        // The key joins category, section and page with colons. Category "tech",
                        // section "a", page 1 gives "tech:a:1".
                        key = "${keyRef.category}:${keyRef.section}:${keyRef.page}"
                        val owner = firstArg as ArticleViewModel
                        // The cache is read while synchronized on the cache itself, the same
                        // monitor the write below uses.
                        val cached = synchronized(owner.cache) {
                            owner.cache.get(key) as List<*>?
                        }
                        val viewModel = firstArg as ArticleViewModel
                        // A cache hit sets the loaded state and finishes without fetching.
                        if (cached != null) {
                            val cachedState = viewModel.state
                            val cachedRef = secondArg as ArticleRef
                            do {
                                val snapshot = cachedState.value
                                val id = cachedRef.id
                                val title = cachedRef.title
                                val category = cachedRef.category
                            } while (!cachedState.compareAndSet(snapshot, ArticleLoaded(id, cached, title, category)))
                            return Unit
                        }
                        // The fetch runs on the fetcher's dispatcher, and the key is saved because
                        // it is rebuilt nowhere after resumption.
                        val fetcher = viewModel.fetcher
                        val fetchRef = secondArg as ArticleRef
                        this.saved = key
                        this.label = 1
                        val loaded = CoroutineCalls.withContext(fetcher.dispatcher, FetchBlock(fetcher, fetchRef, null, 23.toByte()), this)
                        if (loaded === suspended) {
                            return suspended
                        }
                        current = loaded
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    fetched = current as FetchResult
                    model = firstArg as ArticleViewModel
                    ref = secondArg as ArticleRef
                    // Only a successful fetch is parsed. A failure skips straight to the error
                    // state below.
                    if (fetched is FetchSuccess) {
                        val text = fetched.value as String
                        val dispatcher = DispatcherPool.background
                        val parse = ParseBlock(6.toByte(), null, text)
                        this.saved = key
                        this.held = fetched
                        this.pending = model
                        this.carried = ref
                        this.label = 2
                        val parsed = CoroutineCalls.withContext(dispatcher, parse, this)
                        if (parsed === suspended) {
                            return suspended
                        }
                        current = parsed
                    }
                }
                if (fetched is FetchSuccess) {
                    val articles = current as List<*>
                    synchronized(model.cache) {
                        // Keep at most 50 cached articles by dropping the oldest entry.
                        if (model.cache.size >= 50) {
                            val iterator = model.cache.entries.iterator()
                            if (iterator.hasNext()) {
                                iterator.next()
                                iterator.remove()
                            }
                        }
                        model.cache.put(key, articles)
                    }
                    // Saving is launched in the model's scope and not awaited, so the loaded state
                    // is set without waiting for the save.
                    CoroutineCalls.launch(
                        ScopeHelpers.scopeOf(model),
                        DispatcherPool.background,
                        null,
                        SaveBlock(model, articles, null, 10.toByte()),
                        2
                    )
                    val loadedState = model.state
                    do {
                        val snapshot = loadedState.value
                        val id = ref.id
                        val title = ref.title
                        val category = ref.category
                    } while (!loadedState.compareAndSet(snapshot, ArticleLoaded(id, articles, title, category)))
                }
                val viewModel = firstArg as ArticleViewModel
                val errorRef = secondArg as ArticleRef
                // The error text comes from a string resource with the failure message passed
                // through truncate with 20. A result that is neither success nor failure leaves
                // the loading state in place.
                if (fetched is FetchFailure) {
                    val message = fetched.message
                    val errorState = viewModel.state
                    do {
                        val snapshot = errorState.value
                        val id = errorRef.id
                        val text = viewModel.appContext.getString(R.string.error_loading_article, TextHelpers.truncate(message, 20))
                    } while (!errorState.compareAndSet(snapshot, ArticleError(id, text)))
                }
                return Unit
            }
        }
    }
}
