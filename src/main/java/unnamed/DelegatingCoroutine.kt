/*
 * Groups suspending bodies that run an action on the repository state, swap sessions, and build
 * values for a StreamCollector. Each method casts its untyped inputs to fixed types, so a mismatch
 * throws ClassCastException.
 */
package unnamed

import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineScope

class DelegatingCoroutine(
    private val repository: IndexRepository,
    private val action: ActionCoroutine

)  {
    suspend fun invokeSuspend() {
        val scope = repository.state as IndexState
        action.invoke(scope)
    }
    suspend fun invokeFirst(context : CoroutineScope, argument : Any?){
        // A fresh instance with the same repository and action, so this behaves like calling
        // invokeSuspend on this instance.
        val delegate = DelegatingCoroutine(repository, action)
        delegate.invokeSuspend()
    }

    suspend fun invokeSecond(previous: ActiveSession, next: ActiveSession): ActiveSession {
        // The previous session's job is cancelled with no cause, and next is then returned
        // unchanged.
        previous.holder.job.cancel(null)
        return next
    }

    suspend fun invokeThird(collector: StreamCollector, value: Any?){
        // value must be a Pair of a String and a Boolean.
        val pair = value as Pair<*, *>
        val text = pair.first as String
        // Emitted at once when requested, otherwise delayed by 300 ms
        val flow: Stream = if (pair.second as Boolean) {
            ValueFlow(text, 4)
        } else {
            debounced(ValueFlow(text, 4), durationOf(300, DurationUnit.MILLISECONDS))
        }
        forwardAll(collector, flow)
    }

    suspend fun invokeFourth(collector : StreamCollector, values: Array<Any?>){
        // values must hold at least ten entries in this fixed order. They map one-to-one onto the
        // ListState constructor, and the result is emitted once.
        val source = values[0] as ListSource
        val title = values[1] as String
        val sorting = values[2] as SortOrder
        val layout = values[3] as LayoutMode
        val filter = values[4] as FilterMode
        val flag5 = values[5] as Boolean
        val flag6 = values[6] as Boolean
        val flag7 = values[7] as Boolean
        val flag8 = values[8] as Boolean
        val flag9 = values[9] as Boolean
        val listState : ListState = ListState(source, title, sorting, layout, filter, flag5, flag6, flag7, flag8, flag9)
        collector.emit(listState)
    }

}
