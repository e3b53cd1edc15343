/*
 * Starts a drag by calling owner.onDragStarted with the scope it was created with and with value
 * unpacked as an Offset, then finishes with Unit. It has a single suspension point, tracked by the
 * resumed flag.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * One-step coroutine that passes value, wrapped in an Offset, to owner.onDragStarted together with the
 * stored scope.
 */
class EmitOnceCoroutine(
    @JvmField val owner: DraggableNode,
    @JvmField val value: Long,
    completion: Continuation<Any?>?
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Set just before the call, so a resumption only checks the result instead of calling
     * onDragStarted again.
     */
    @JvmField
    var resumed: Boolean = false

    @JvmField
    var scope: Any? = null

    /**
     * Each invocation makes a fresh copy bound to the given scope and starts it, so state is never
     * shared between runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope?
        return (create(p2 as Continuation<Any?>?, scope) as EmitOnceCoroutine).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> {
        val coroutine = EmitOnceCoroutine(owner, value, completion)
        coroutine.scope = receiver
        return coroutine
    }

    override fun invokeSuspend(result: Any?): Any? {
        val wasResumed = resumed
        if (wasResumed) {
            if (!wasResumed) {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            ResultChecks.throwOnFailure(result)
        } else {
            ResultChecks.throwOnFailure(result)
            val dragScope = scope as CoroutineScope?
            val onDragStarted = owner.onDragStarted
            val offset = Offset(value)
            resumed = true
            val callResult = onDragStarted.invoke(dragScope, offset, this)
            val suspended = COROUTINE_SUSPENDED
            if (callResult === suspended) {
                return suspended
            }
        }
        // Whatever onDragStarted returns, unless it suspends, the coroutine finishes with Unit.
        return Unit
    }
}
