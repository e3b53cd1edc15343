/*
 * Runs a suspend block against a CoroutineScope, chosen by variant. Variant 3 unpacks a captured
 * lifecycle, state, scope and block and hands them to repeatOn; any other variant calls the
 * captured block on the given scope. repeatOn suspends until ON_DESTROY. Meanwhile a
 * LifecycleEventObserver starts and cancels the block's job, and a finally cancels any live job
 * and detaches the observer.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * A suspend CoroutineScope.() -> Any? block; variant 29 runs its captured block in the scope.
 * Variant 3 is repeatOnLifecycle's inner block (captured: lifecycle, state, scope and block).
 */
@Suppress("UNCHECKED_CAST")
class ScopedBlock(val variant: Int, completion: Continuation<*>?, val captured: Any?) :
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * Packs the four repeatOnLifecycle arguments into captured in this order. invoke reads them
     * back by index 0 to 3, so the order here must match.
     */
    constructor(lifecycle: Lifecycle?, state: Lifecycle.State?, scope: CoroutineScope?, block: Function2<Any?, Any?, Any?>?, completion: Continuation<Any?>?, variant: Int) :
        this(variant, completion, listOf(lifecycle, state, scope, block))

    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        callSuspend(completion) {
            // Every variant other than 3 casts captured to a suspend CoroutineScope block, so a
            // list passed with another variant fails with ClassCastException.
            if (variant == 3) (captured as List<Any?>).let { repeatOn(it[0] as Lifecycle, it[1] as Lifecycle.State, it[2] as CoroutineScope, it[3] as Function2<Any?, Any?, Any?>) }
            else (captured as suspend CoroutineScope.() -> Any?)(scope)
        }

    /**
     * Launches block in scope each time the lifecycle reaches state, cancels it when it drops
     * below, and returns once the lifecycle is destroyed.
     */
    private suspend fun repeatOn(lifecycle: Lifecycle, state: Lifecycle.State, scope: CoroutineScope, block: Function2<Any?, Any?, Any?>) {
        var job: Job? = null
        var observer: LifecycleEventObserver? = null
        try {
            suspendCancellableCoroutine<Unit> { cont ->
                observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.upTo(state)) {
                        // Each rise to state launches a fresh job, which runs block with the
                        // launched coroutine as both receiver and continuation.
                        job = scope.launch { suspendCoroutineUninterceptedOrReturn<Any?> { block.invoke(this, it) } }
                    } else if (event == Lifecycle.Event.downFrom(state)) {
                        // Falling below state cancels the running job and clears it, so the next
                        // rise starts a new one instead of reusing it.
                        job?.cancel()
                        job = null
                    }
                    // ON_DESTROY ends the wait; the finally below then handles any job still
                    // referenced and the observer.
                    if (event == Lifecycle.Event.ON_DESTROY) cont.resume(Unit)
                }
                // With a LifecycleRegistry, addObserver dispatches the events up to the current
                // state, so a lifecycle already at state launches the block at once.
                lifecycle.addObserver(observer!!)
            }
        } finally {
            // Runs both after ON_DESTROY and when the caller is cancelled, so a launched job is
            // asked to cancel once repeatOn ends.
            job?.cancel()
            // Removing the observer stops later events from launching new jobs into scope.
            observer?.let { lifecycle.removeObserver(it) }
        }
    }
}
