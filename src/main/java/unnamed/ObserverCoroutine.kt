package unnamed

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction.Cancel
import androidx.compose.foundation.interaction.PressInteraction.Release
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class ObserverCoroutine(val releaseAwaiter: ReleaseAwaiter, val state: HandlerNode, val pressPosition: Long, val flow: Sink, completion: Continuation<Any?>?) : SuspendLambdaBase(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?>{
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? {
        return (create(p2, p1) as ObserverCoroutine).invokeSuspend(Unit)
    }

    var value: Any? = null

    var label: Byte = 0

    var job: Job? = null

    override fun create(continuation: Continuation<*>?, value: Any?): Continuation<*> {
        val cor = ObserverCoroutine(releaseAwaiter, state, pressPosition, flow, continuation as Continuation<Any?>?)
        cor.value = value

        return cor
    }

    override fun invokeSuspend(result: Any?): Any? {
        var result: Any? = result
        val suspended = COROUTINE_SUSPENDED
        when (label.toInt()) {
            0 -> {
                ResultChecks.throwOnFailure(result)
                val scope = value as CoroutineScope

                // DelayedPress is launched before awaiting releaseAwaiter, so it runs alongside the wait.
                job = scope.launch(block = DelayedPress(state, pressPosition, flow, null, 3))

                label = 1

                // Label is set first so the resumption lands in case 1, where result holds the
                // awaited Boolean.
                if (releaseAwaiter.await(this).also { result = it } == suspended) {
                    return suspended
                }
            }

            1 -> {
                ResultChecks.throwOnFailure(result)
            }

            2 -> {
                ResultChecks.throwOnFailure(result)
                state.press = null
                return Unit
            }

            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }

        // The press has ended, so a DelayedPress still waiting out the timeout emits and stores nothing.
        job?.cancel()
        // True wraps the stored press in Release and false wraps it in Cancel. With no press,
        // nothing is emitted.
        val released = result as Boolean
        val press = state.press
        if (press != null) {
            val edge: Interaction
            if (released) {
                edge = Release(press)
            } else {
                edge = Cancel(press)
            }

            // After a suspended emit, case 2 clears the press and returns.
            label = 2
            if (flow.emit(edge, this) == suspended) {
                return suspended
            }
        }
        // The press is cleared whether or not an event was emitted.
        state.press = null

        return Unit
    }
}
