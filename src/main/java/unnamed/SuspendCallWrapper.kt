/*
 * Looks up how to call an untyped suspend function from a one-byte kind code, awaits the call, and
 * passes its single result on to the collector.
 */
package unnamed

/** Calls the target with the given arguments and emits its result to the collector. */
private class SuspendCallWrapper(private val callKind: Byte, private val target: Function<*>) {
    suspend operator fun invoke(argsOwner: StreamCollector, argValues: Any?) {
        val result =
            when (callKind.toInt()) {
                0 -> (target as suspend (Any?) -> Any?)(argValues)
                1 -> {
                    val args = argValues as Array<Any?>
                    (target as suspend (Any?, Any?, Any?) -> Any?)(args[0], args[1], args[2])
                }
                2 -> {
                    val args = argValues as Array<Any?>
                    (target as suspend (Any?, Any?, Any?, Any?) -> Any?)(args[0], args[1], args[2], args[3])
                }
                else -> {
                    val args = argValues as Array<Any?>
                    (target as suspend (Any?, Any?) -> Any?)(args[0], args[1])
                }
            }
        // The emit happens only after the target returns, so an exception thrown by the target
        // skips it.
        argsOwner.emit(result)
    }
}
