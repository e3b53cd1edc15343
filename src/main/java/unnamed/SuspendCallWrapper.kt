package unnamed

/** Calls the target with the given arguments and emits its result to the collector. */
private class SuspendCallWrapper(private val callKind: Byte, private val target: um0) {
    suspend operator fun invoke(argsOwner: bi0, argValues: Any?) {
        // callKind fixes how argValues is spread: 0 passes it whole, 1 takes three array elements,
        // 2 takes four, and any other value takes two.
        val result =
            when (callKind.toInt()) {
                0 -> (target as mm0).f(argValues)
                1 -> {
                    val args = argValues as Array<Any?>
                    (target as w50).r(args[0], args[1], args[2])
                }
                2 -> {
                    val args = argValues as Array<Any?>
                    (target as dc2).k(args[0], args[1], args[2], args[3])
                }
                else -> {
                    val args = argValues as Array<Any?>
                    (target as nm0).e(args[0], args[1])
                }
            }
        // The result is emitted even when null.
        argsOwner.o(result)
    }
}
