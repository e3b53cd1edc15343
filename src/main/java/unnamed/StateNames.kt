package unnamed

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.Flow
import kotlin.coroutines.Continuation

// Compose runtime state, Kotlin refs and Pair under the names the files use.


/** A snapshotFlow that is also collected as a Stream (collector and continuation by hand). */
class ObservedFlow(flow: Flow<Any?>) : Flow<Any?> by flow, Stream by flow.asStream()

object SnapshotFlows {
    fun observe(reader: Function0<Any?>): ObservedFlow = ObservedFlow(snapshotFlow { reader() })
}

/** The merged lambda `{ state.value }`. */
class StateReader(val state: State<Any?>?, val caseIndex: Int = 0) : Function0<Any?> {
    override fun invoke(): Any? = state!!.value
}

/** Merged suspend predicate: case 2 accepts a false value (the observed flag has settled). */
class FlowPredicate(val caseIndex: Int = 2, completion: Continuation<Any?>? = null) :
    Function2<Any?, Continuation<Any?>, Any?> {
    override fun invoke(p1: Any?, p2: Continuation<Any?>): Any? = p1 == false
}
