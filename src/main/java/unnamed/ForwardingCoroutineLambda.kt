/*
 * A suspend lambda that, when invoked with a CoroutineScope, hands a GestureStepLambda built from
 * that scope and block to a pointer-input loop on owner. Variant 0 goes through
 * GestureLoops.forEachGesture; any other variant casts owner to PointerInputNode and uses
 * awaitPointerEvents. The resumed flag makes the second entry, after the forwarded call finishes,
 * return Unit.
 */
package unnamed

import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class ForwardingCoroutineLambda(
    val owner: PointerInputScope,
    val block: GestureHandler,
    completion: Continuation<Any?>?,
    val variant: Byte,
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {

    var resumed: Boolean = false
    /**
     * Holds the CoroutineScope passed to invoke; create stores it and the first step reads it.
     */
    var receiver: Any? = null

    override fun invoke(scope: Any?, completion: Any?): Any? {
        val taskScope = scope as CoroutineScope
        val continuation = completion as Continuation<Any?>
        return (create(continuation, taskScope) as ForwardingCoroutineLambda).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> =
        ForwardingCoroutineLambda(owner, block, completion, variant).also { it.receiver = value }

    override fun invokeSuspend(result: Any?): Any? {
        var outcome: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        ResultChecks.throwOnFailure(result)
        // Second entry: the forwarded call has finished.
        if (resumed) return outcome
        val scope = receiver as CoroutineScope
        when (variant.toInt()) {
            0 -> {
                val step = GestureStepLambda(scope, block, null)
                // The flag is set before the call so that a resume after suspension takes the
                // early return.
                resumed = true
                if (GestureLoops.forEachGesture(owner, step, this) === suspended) {
                    outcome = suspended
                }
            }
            else -> {
                val step = GestureStepLambda(scope, block, null)
                resumed = true
                if ((owner as PointerInputNode).awaitPointerEvents(step, this) === suspended) {
                    outcome = suspended
                }
            }
        }
        return outcome
    }
}
