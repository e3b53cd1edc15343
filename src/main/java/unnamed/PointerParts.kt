/*
 * Connects Compose pointer input, channel receive and paging's load states to callers that pass
 * continuations by hand. GestureStepLambda is the step body: inside an AwaitPointerEventScope it
 * awaits one pointer event and passes it to a GestureHandler. forEachGesture and
 * awaitPointerEvents hand that step to awaitEachGesture or awaitPointerEventScope through
 * callSuspend. The other wrappers expose a handler's invoke and ReceiveChannel.receive the same
 * way, and RefreshEvent and LoadStates.NOT_LOADING describe the start of a paging flow.
 */
@file:OptIn(androidx.paging.ExperimentalPagingApi::class)

package unnamed

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.paging.LoadState
import kotlinx.coroutines.channels.ReceiveChannel
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// Pointer input, the magnifier's draw signal and the paging start signal as PointerInputLambda
// and ForwardingCoroutineLambda use them.

/** What a gesture step hands each pointer event to. */
fun interface GestureHandler {
    fun onEvent(event: PointerEvent)
}

/** The body run inside the pointer-event scope: awaits the next pointer event for the handler. */
class GestureStepLambda(
    val scope: CoroutineScope?,
    val handler: GestureHandler,
    completion: Continuation<Any?>?,
) : Function2<AwaitPointerEventScope, Continuation<Any?>, Any?> {
    /**
     * The body is rebuilt on every call and started on p2, the caller's continuation, so a
     * suspension in awaitPointerEvent reaches the caller as a suspended marker instead of blocking
     * the thread.
     */
    override fun invoke(p1: AwaitPointerEventScope, p2: Continuation<Any?>): Any? {
        // Each run awaits one event. Under awaitEachGesture the handler therefore sees only the
        // first event of each gesture, because the loop then waits for every pointer to lift
        // before it runs the step again.
        val body: suspend AwaitPointerEventScope.() -> Unit = { handler.onEvent(awaitPointerEvent()) }
        // startCoroutineUninterceptedOrReturn runs the body at once on this thread with p1 as
        // receiver, and returns either its result or the suspended marker, resuming p2 later.
        return body.startCoroutineUninterceptedOrReturn(p1, p2)
    }

    /** This compiled lambda as the suspend block that pointer-input calls take. */
    @Suppress("UNCHECKED_CAST")
    fun asSuspend() = this as suspend AwaitPointerEventScope.() -> Unit
}

object GestureLoops {
    /** foundation's awaitEachGesture: runs step once per gesture until the caller is cancelled. */
    @JvmStatic
    fun forEachGesture(scope: PointerInputScope, step: GestureStepLambda, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { scope.awaitEachGesture(step.asSuspend()) }
}

/** awaitPointerEventScope with the step and the continuation passed by hand. */
fun PointerInputScope.awaitPointerEvents(step: GestureStepLambda, completion: Continuation<Any?>): Any? =
    callSuspend(completion) { awaitPointerEventScope(step.asSuspend()) }

/** The handler's `PointerInputScope.invoke()` in its compiled form (scope, continuation). */
fun PointerInputEventHandler.invoke(scope: PointerInputScope, completion: Continuation<*>): Any? =
    callSuspend(completion) { with(this) { scope.invoke() } }

/** Channel.receive with the continuation passed by hand. */
fun <E> ReceiveChannel<E>.receive(completion: Continuation<*>): Any? = callSuspend(completion) { receive() }

/** The start signal of a paging flow: refresh is true when the mediator asks for a refresh. */
data class RefreshEvent(val refresh: Boolean, val states: androidx.paging.LoadStates)

/**
 * Refresh, prepend and append are all NotLoading(false): nothing is loading, and the end of
 * pagination has not been reached in either direction.
 */
object LoadStates {
    @JvmField
    val NOT_LOADING = androidx.paging.LoadStates(
        LoadState.NotLoading(false), LoadState.NotLoading(false), LoadState.NotLoading(false),
    )
}
