/*
 * Runs one of several view-model tasks as a two-argument suspend lambda over a MainViewModel, with
 * caseIndex choosing the task. invoke makes a fresh copy through create and starts it with
 * invokeSuspend(Unit). On its first entry each copy sets started and passes itself as the
 * continuation to one suspending call on the view model, its repository or its store; a resume
 * checks the result and finishes. Cases 1 and 2 collect flows and report suspension at once, cases
 * 0, 3, 4, 5, 8 and 9 return the called function's value, and the default case combines many flows
 * into one screen update.
 */
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * host is shared by every copy that create makes; started marks that the first step has run, so a
 * resume takes the finishing branch.
 */
class CoroutineStep(
    @JvmField val host: MainViewModel,
    completion: Continuation<Any?>?,
    @JvmField val caseIndex: Byte
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {
    @JvmField
    var started = false

    override fun invoke(receiver: Any?, continuation: Any?): Any? {
        // The receiver must be a CoroutineScope; it is passed to create, which ignores it.
        val scope = receiver as CoroutineScope
        val completion = continuation as Continuation<Any?>
        return when (caseIndex.toInt()) {
            // These steps collect flows that never complete.
            1, 2 -> {
                (create(completion, scope) as CoroutineStep).invokeSuspend(Unit)
                COROUTINE_SUSPENDED
            }
            else -> (create(completion, scope) as CoroutineStep).invokeSuspend(Unit)
        }
    }

    /**
     * Keeps caseIndex 0 to 9 as it is and maps any other value to 10, which invokeSuspend handles
     * in its default branch. Example: caseIndex 12 yields a copy with index 10.
     */
    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        val index: Byte = if (caseIndex in 0..9) caseIndex else 10
        return CoroutineStep(host, completion, index)
    }

    /**
     * Each step calls throwOnFailure before anything else, so a failed result delivered on resume
     * is rethrown.
     */
    override fun invokeSuspend(result: Any?): Any? {
        val unit: Any = Unit
        val suspended: Any = COROUTINE_SUSPENDED
        val host = this.host
        return when (caseIndex.toInt()) {
            // These cases share one action, fetchByName; its value, or COROUTINE_SUSPENDED, is
            // returned directly, and after a resume the delivered result becomes the lambda's
            // result.
            0, 3, 4, 8, 9 -> {
                if (started) {
                    if (started) {
                        ResultChecks.throwOnFailure(result)
                        result
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    started = true
                    host.fetchByName(this)
                }
            }
            // Collects the repository's items flow into collector 0; a resume after that
            // collection ends goes to Failures.unreachable.
            1 -> {
                if (started) {
                    if (!started) {
                        error("call to 'resume' before 'invoke' with coroutine")
                    } else {
                        ResultChecks.throwOnFailure(result)
                        Failures.unreachable()
                    }
                    null
                } else {
                    ResultChecks.throwOnFailure(result)
                    val items = host.repository.items
                    val collector = ViewModelCollector(host, 0)
                    started = true
                    items.flow.collect(collector, this)
                    suspended
                }
            }
            // Same shape as case 1, but over host.events with collector 1.
            2 -> {
                if (started) {
                    if (!started) {
                        error("call to 'resume' before 'invoke' with coroutine")
                    } else {
                        ResultChecks.throwOnFailure(result)
                        Failures.unreachable()
                    }
                    null
                } else {
                    ResultChecks.throwOnFailure(result)
                    val events = host.events
                    val collector = ViewModelCollector(host, 1)
                    started = true
                    events.collect(collector, this)
                    suspended
                }
            }
            // Returns the value of host.load directly, as the fetch cases do, and after a resume
            // returns the delivered result.
            5 -> {
                if (started) {
                    if (started) {
                        ResultChecks.throwOnFailure(result)
                        result
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    started = true
                    host.load(this)
                }
            }
            6 -> {
                if (started) {
                    if (started) {
                        ResultChecks.throwOnFailure(result)
                        unit
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val repository = host.repository
                    started = true
                    // Syncs the repository, discards its value and ends with Unit.
                    if (repository.sync(this) === suspended) suspended else unit
                }
            }
            7 -> {
                if (started) {
                    if (started) {
                        ResultChecks.throwOnFailure(result)
                        unit
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val repository = host.repository
                    started = true
                    // Runs RepositoryBlock in the repository's ioContext through withContext, then
                    // ends with Unit.
                    val value = CoroutineCalls.withContext(repository.ioContext, RepositoryBlock(repository, null), this)
                    if (value === suspended) suspended else unit
                }
            }
            else -> {
                // Default branch, reached for caseIndex 10 after create; store is read before the
                // started check, though only the first entry uses it.
                val store = host.store
                if (started) {
                    if (started) {
                        ResultChecks.throwOnFailure(result)
                        unit
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                        null
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val entries = store.entries
                    // Four data sources are merged by CombineTransform, and ten UI and store flows
                    // form a CombiningFlowBlock (variant 7). Both are then combined and delivered to collector 2.
                    val mappedEntries = MappedFlow(entries, 12)
                    val preferences = store.preferences
                    val repository = host.repository
                    val items = repository.items
                    val status = repository.status
                    val transform = CombineTransform(5, null)
                    val sources = arrayOf<Stream>(mappedEntries, preferences, items, status)
                    val combined = CombinedFlow(sources, transform, 2)
                    val watched = arrayOf<Stream>(
                        host.state.flow,
                        host.selection,
                        store.recent,
                        host.settings.values as StateHolder,
                        host.events,
                        host.filters,
                        store.sortMode,
                        store.layoutMode,
                        store.pinned,
                        store.hidden
                    )
                    val group = CombiningFlowBlock(watched, 7)
                    val update = ScreenUpdate(host, null)
                    val collector = ViewModelCollector(host, 2)
                    // Marked started before combineInternal so that a resume after suspension returns
                    // Unit.
                    started = true
                    val flows = arrayOf<Stream>(combined, group)
                    // ScreenUpdate, wrapped in TransformBlock, is the transform handed to
                    // combineInternal along with the two flows; the call either suspends or
                    // finishes inline, and both outcomes end in Unit.
                    val value = FlowOps.combineInternal(this, collector, ArraySupplier.DEFAULT, TransformBlock(update, null, 3), flows)
                    if (value === suspended) suspended else unit
                }
            }
        }
    }
}
