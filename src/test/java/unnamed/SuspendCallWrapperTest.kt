/*
 * Builds SuspendCallWrapper by reflection from a kind byte and a target function, calls its invoke
 * with a collector and an argument array, and returns what the collector received. Kind 0 passes
 * the array whole. Kinds 1, 2 and 3 spread its first three, four or two elements into the target.
 * Each lambda's last parameter takes the continuation and ignores it.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation

class SuspendCallWrapperTest {
    private val join2 = { p1: Any?, p2: Any?, _: Any? -> "$p1$p2" }
    private val join3 = { p1: Any?, p2: Any?, p3: Any?, _: Any? -> "$p1$p2$p3" }
    private val join4 = { p1: Any?, p2: Any?, p3: Any?, p4: Any?, _: Any? -> "$p1$p2$p3$p4" }
    private val whole = { p1: Any?, _: Any? -> (p1 as Array<*>).size }

    /** The wrapper is private to its file: it is reached the way combine's adapters are, by class. */
    private fun call(kind: Byte, target: Function<*>, args: Array<Any?>): Any? = runBlocking {
        val cls = Class.forName("unnamed.SuspendCallWrapper")
        // The class has one declared constructor taking the kind and the target; isAccessible is
        // needed to call it.
        val wrapper = cls.declaredConstructors.single().apply { isAccessible = true }.newInstance(kind, target)
        val invoke = cls.declaredMethods.single { it.name == "invoke" }.apply { isAccessible = true }
        var emitted: Any? = null
        val collector = object : StreamCollector {
            override fun emit(value: Any?, cont: Continuation<Any?>): Any? { emitted = value; return Unit }
        }
        // invoke receives the collector, the arguments and the raw continuation, and emitted is
        // read once it has run.
        suspendCoroutineUninterceptedOrReturn<Any?> { invoke.invoke(wrapper, collector, args, it) }
        emitted
    }

    @Test
    fun eachKindSpreadsItsArgumentsAndEmitsTheResult() {
        val args = arrayOf<Any?>("a", "b", "c", "d")
        assertEquals(4, call(0, whole, args))
        assertEquals("abc", call(1, join3, args))
        assertEquals("abcd", call(2, join4, args))
        assertEquals("ab", call(3, join2, args))
    }
}
