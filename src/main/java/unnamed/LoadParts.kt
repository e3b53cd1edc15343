/*
 * Feeds a flow's values into a Compose MutableState. LoadFallbackBlock runs as a coroutine body
 * and does one of two things. It either collects LoadBlock's flow through SuspendTask, which
 * writes each value into the state, or it runs LoadBlock's suspend block instead.
 */
package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.Flow
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// The state-collection effect of LoadWithFallbackCoroutine (collectAsState's produceState body).

/** What the effect works on: the flow (dispatcher) whose values go into state, and its block; ActionHandler sets state. */
class LoadBlock(val dispatcher: Flow<Any?>?, @JvmField val state: MutableState<Any?>, val block: suspend () -> Unit = {}) {
    fun run(completion: Continuation<Any?>): Any? = callSuspend(completion) { block() }
}

/** The collector `{ value = it }`: each value goes into the block's state. */
class SuspendTask(val kind: Byte, completion: Continuation<Any?>?, val block: LoadBlock) : StreamCollector {
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? {
        // Writing the state never suspends, so emit returns Unit at once.
        block.state.value = value
        return Unit
    }
}

/** The withContext body: kind 0 collects the flow into the state, any other kind runs the block. */
class LoadFallbackBlock(val block: LoadBlock, completion: Continuation<Any?>?, val kind: Byte) :
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * Kind 0 requires a non-null flow; a null one throws NullPointerException.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? =
        if (kind.toInt() == 0) FlowUtils.collect(block.dispatcher!!, SuspendTask(22, null, block), p2) else block.run(p2)
}
