/*
 * A suspend lambda with four behaviours chosen by variant, which share one state byte and one
 * argument slot. Variant 0 syncs an EditorState and reports its text and selection to the change
 * listener. Variant 1 keeps a magnifier updated, alternating between waiting on a draw-signal
 * channel and waiting for a frame. Variant 2 emits a single RefreshEvent downstream, and any other
 * variant runs a node's pointer-input handler. invoke makes a new instance, through create or
 * directly for variant 0, before running the first step, so each call gets its own state.
 */
@file:OptIn(androidx.paging.ExperimentalPagingApi::class)

package unnamed

import android.widget.Magnifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.paging.RemoteMediator
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class PointerInputLambda : SuspendLambdaBase, Function2<Any?, Any?, Any?> {
    var state: Byte = 0
    val variant: Byte
    /**
     * For variants 0, 1 and 3 this holds the captured object. For variant 2 it holds the
     * downstream collector set by create, and it is cleared before the emit.
     */
    var argument: Any?

    constructor(selector: Byte, completion: Continuation<Any?>?, magnifier: Any?) : super(2, completion) {
        variant = selector
        argument = magnifier
    }

    /**
     * Always builds a variant 2 instance; its argument is filled in afterwards by create.
     */
    constructor(arity: Int, completion: Continuation<Any?>?) : super(arity, completion) {
        variant = 2
        argument = null
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val done = Unit
        return when (variant.toInt()) {
            0 -> PointerInputLambda(0, p2 as Continuation<Any?>, argument).invokeSuspend(done)
            1 -> {
                val scope = p1 as CoroutineScope
                (create(p2 as Continuation<Any?>, scope) as PointerInputLambda).invokeSuspend(done)
                COROUTINE_SUSPENDED
            }
            2 -> {
                val downstream = p1 as StreamCollector
                (create(p2 as Continuation<Any?>, downstream) as PointerInputLambda).invokeSuspend(done)
            }
            else -> {
                val scope = p1 as CoroutineScope
                (create(p2 as Continuation<Any?>, scope) as PointerInputLambda).invokeSuspend(done)
            }
        }
    }

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> = when (variant.toInt()) {
        0 -> PointerInputLambda(0, completion, argument)
        1 -> PointerInputLambda(1, completion, argument)
        2 -> {
            val self = PointerInputLambda(2, completion)
            // Variant 2 takes its collector from the value passed to create rather than from the
            // captured argument.
            self.argument = value
            self
        }
        else -> PointerInputLambda(3, completion, argument)
    }

    override fun invokeSuspend(result: Any?): Any? {
        var outcome: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        when (variant.toInt()) {
            0 -> {
                val editor = argument as EditorState
                val holder = editor.textHolder
                when (state.toInt()) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        state = 1
                        // States 0 and 1 both go on to the listener call below; state 2 means that
                        // call has already finished.
                        editor.syncState()
                    }
                    1 -> ResultChecks.throwOnFailure(result)
                    2 -> {
                        ResultChecks.throwOnFailure(result)
                        return outcome
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Without a listener, the lambda ends without reporting anything.
                val listener = editor.changeListener ?: return outcome
                // snapshot() is read once for the text and a second time for the selection.
                val text: CharSequence = holder.snapshot().text
                val selection: Long = holder.snapshot().selection
                state = 2
                if (listener.onChanged(text, selection, this) === suspended) {
                    outcome = suspended
                }
                return outcome
            }
            1 -> {
                val node = argument as MagnifierNode
                // State 1 resumes straight into the loop; states 0 and 2 wait for the first signal.
                var skipInitialWait = false
                when (state.toInt()) {
                    0 -> ResultChecks.throwOnFailure(result)
                    1 -> {
                        ResultChecks.throwOnFailure(result)
                        skipInitialWait = true
                    }
                    2 -> {
                        ResultChecks.throwOnFailure(result)
                        // After a frame wait the magnifier is updated first; because
                        // skipInitialWait stays false, execution then goes back to waiting for a
                        // signal.
                        node.magnifier?.let { (it.magnifier as Magnifier).update() }
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // When drawSignalChannel is null, the wait is skipped and the loop starts at once.
                if (!skipInitialWait) {
                    val signal = node.drawSignalChannel
                    if (signal != null) {
                        state = 1
                        if (signal.receive(this) === suspended) return suspended
                    }
                }
                // Each pass waits for a frame and updates the magnifier if there is one, then
                // waits for a signal; the loop only ends through a suspension, so this branch
                // returns nothing but COROUTINE_SUSPENDED.
                while (true) {
                    if (node.magnifier != null) {
                        val frameLambda = FrameLambda(8)
                        state = 2
                        // The frame clock is looked up from this continuation's own coroutine
                        // context.
                        val frameContext = context
                        if (FrameClocks.clockOf(frameContext).awaitFrame(FrameCallback(frameLambda, 1), this) === suspended) {
                            break
                        }
                        node.magnifier?.let { (it.magnifier as Magnifier).update() }
                    }
                    val signal = node.drawSignalChannel
                    if (signal != null) {
                        state = 1
                        if (signal.receive(this) === suspended) break
                    }
                }
                return suspended
            }
            2 -> {
                val downstream: StreamCollector
                val action: RemoteMediator.InitializeAction?
                when (state.toInt()) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        downstream = argument as StreamCollector
                        action = null
                    }
                    1 -> {
                        downstream = argument as StreamCollector
                        ResultChecks.throwOnFailure(result)
                        // On resume the result is read as the InitializeAction; a fresh start at
                        // state 0 uses null instead.
                        action = result as RemoteMediator.InitializeAction?
                    }
                    2 -> {
                        ResultChecks.throwOnFailure(result)
                        return outcome
                    }
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                val refresh = action == RemoteMediator.InitializeAction.LAUNCH_INITIAL_REFRESH
                // refresh is true only when a resumed result is LAUNCH_INITIAL_REFRESH, which
                // gives RefreshEvent(true, LoadStates.NOT_LOADING); a fresh start always emits
                // refresh set to false.
                val event = RefreshEvent(refresh, LoadStates.NOT_LOADING)
                // The collector is already held in a local, and a resume at state 2 does not read
                // it, so the slot is cleared before the emit.
                argument = null
                state = 2
                if (downstream.emit(event, this) === suspended) {
                    outcome = suspended
                }
                return outcome
            }
            else -> {
                val node = argument as PointerInputNode
                when (state.toInt()) {
                    0 -> {
                        ResultChecks.throwOnFailure(result)
                        val handler: PointerInputEventHandler = node.pointerInputHandler
                        // state goes straight to 2, and states 1 and 2 are both treated as a
                        // resume after the handler call.
                        state = 2
                        if (handler.invoke(node, this) === suspended) {
                            outcome = suspended
                        }
                    }
                    1, 2 -> ResultChecks.throwOnFailure(result)
                    else -> {
                        error("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                }
                return outcome
            }
        }
    }
}
