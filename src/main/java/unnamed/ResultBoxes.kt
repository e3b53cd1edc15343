@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

// kotlin.Result in the boxed form that a suspend lambda returns: ResultBox(value) holds a value
// or the FailureBox of an exception.

typealias ResultBox = Result<Any?>

/** The failure that a Result holds (Result.Failure). */
fun FailureBox(exception: Throwable): Any = createFailure(exception)

/** What the Result holds: its value, or its FailureBox. */
val Result<Any?>.value: Any? get() = fold({ it }, { createFailure(it) })
