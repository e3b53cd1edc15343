/*
 * Lets a caller that passes continuations by hand await a Deferred: the continuation goes to
 * callSuspend together with a block that calls deferred.await().
 */
package unnamed

import kotlinx.coroutines.Deferred
import kotlin.coroutines.Continuation

/** A kotlinx Deferred, awaited with the continuation passed by hand. */
class PendingWork(val deferred: Deferred<*>) {
    fun await(completion: Continuation<Any?>): Any? = callSuspend(completion) { deferred.await() }
}
