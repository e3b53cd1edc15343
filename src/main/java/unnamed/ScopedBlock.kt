package unnamed

/** A suspend CoroutineScope.() -> Any? block; variant 29 runs its captured block in the scope. */
@Suppress("UNCHECKED_CAST")
class ScopedBlock(val variant: Int, completion: Continuation<*>?, val captured: Any?) :
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { (captured as suspend CoroutineScope.() -> Any?)(scope) }
}
