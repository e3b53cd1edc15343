/*
 * Small Stream helpers used by a search flow. ValueFlow emits one value, debounced delays a Stream
 * before forwarding it, and forwardAll forwards one Stream into a collector. The file also holds
 * data types for a session and for the list screen's settings. debounced is meant to run inside a
 * transformLatest body, where a newer upstream value cancels the pending delay, so only a value
 * left alone for the whole wait is passed on.
 */
package unnamed

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** A session of the search screen and the job that runs it. */
class ActiveSession(val holder: Runner) {
    /**
     * Holds the job so the session can later be cancelled or joined.
     */
    class Runner(val job: Job)
}

/** The one-value flow (flowOf) of merged kind 4. */
class ValueFlow(val value: Any?, val kind: Int) : Stream {
    /**
     * Emits once; the emit's result, COROUTINE_SUSPENDED included, is returned as is.
     */
    override fun collect(collector: StreamCollector, completion: Continuation<Any?>): Any? = collector.emit(value, completion)
}

/**
 * The value of flow once wait has passed with no newer one: run in a transformLatest body, a newer
 * value cancels the wait. (kotlinx debounce on a one-value flow would pass it on at once.)
 */
fun debounced(flow: Stream, wait: Duration): Stream = object : Stream {
    override fun collect(collector: StreamCollector, completion: Continuation<Any?>): Any? = callSuspend(completion) {
        // Cancellation during the delay ends the collection without forwarding anything.
        delay(wait)
        forwardAll(collector, flow)
    }
}

/**
 * For example, durationOf(300, DurationUnit.MILLISECONDS) is a 300 ms Duration.
 */
fun durationOf(value: Int, unit: DurationUnit): Duration = value.toDuration(unit)

/** emitAll. */
suspend fun forwardAll(collector: StreamCollector, flow: Stream) {
    // Suspends until flow has finished emitting into collector.
    suspendCoroutineUninterceptedOrReturn<Any?> { flow.collect(collector, it) }
}

// The list screen's state and its settings.
enum class ListSource { DICTIONARIES, HISTORY }

enum class SortOrder { NAME, RECENT }

enum class LayoutMode { LIST, GRID }

enum class FilterMode { ALL, ENABLED }

/**
 * Holds the list screen's full state: its source, title, sort order, layout, filter and five
 * flags.
 */
data class ListState(
    val source: ListSource, val title: String, val sort: SortOrder, val layout: LayoutMode, val filter: FilterMode,
    val flag5: Boolean, val flag6: Boolean, val flag7: Boolean, val flag8: Boolean, val flag9: Boolean,
)
