package unnamed

import kotlinx.coroutines.Deferred

/** A kotlinx Deferred, awaited with the continuation passed by hand. */
class PendingWork(val deferred: Deferred<*>) {
    fun await(completion: Continuation<Any?>): Any? = callSuspend(completion) { deferred.await() }
}
