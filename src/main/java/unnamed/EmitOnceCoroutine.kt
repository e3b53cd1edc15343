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

    @JvmField
    var resumed: Boolean = false

    @JvmField
    var scope: Any? = null

    override fun invoke(o: Any?, o1: Any?): Any? {
        val vx1 = o as CoroutineScope?
        return (create(o1 as Continuation<Any?>?, vx1) as EmitOnceCoroutine).invokeSuspend(Unit)
    }

    override fun create(ex1: Continuation<Any?>?, k: Any?): Continuation<Any?> {
        val va = EmitOnceCoroutine(owner, value, ex1)
        va.scope = k
        return va
    }

    override fun invokeSuspend(o: Any?): Any? {
        val j = resumed
        if (j) {
            if (!j) {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            ResultChecks.throwOnFailure(o)
        } else {
            ResultChecks.throwOnFailure(o)
            val k = scope as CoroutineScope?
            val nm = owner.onDragStarted
            val si = Offset(value)
            // resumed is set before the call, so a later resumption only checks the result.
            resumed = true
            val o1 = nm.invoke(k, si, this)
            val wx1 = COROUTINE_SUSPENDED
            if (o1 === wx1) {
                return wx1
            }
        }
        return Unit
    }
}
