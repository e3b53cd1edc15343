package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

// The Compose and kotlinx names that StartupCoroutine.kt (a text field's selection observers) calls.

/** snapshotFlow (SnapshotFlows.observe). */
object wz1 {
    @JvmStatic
    fun z(block: () -> Any?): Flow<Any?> = SnapshotFlows.observe(block)
}

/** drop. */
object kl1 {
    @JvmStatic
    fun A(flow: Flow<Any?>, count: Int): Flow<Any?> = flow.drop(count)
}

/** distinctUntilChangedBy(keySelector, areEquivalent), its default key selector (n) and equivalence (o). */
fun x3.u(flow: Flow<Any?>, keySelector: (Any?) -> Any?, areEquivalent: (Any?, Any?) -> Boolean): Flow<Any?> =
    flow.distinctUntilChanged { old, new -> areEquivalent(keySelector(old), keySelector(new)) }

val x3.n: (Any?) -> Any? get() = { it }
val x3.o: (Any?, Any?) -> Boolean get() = { a, b -> a == b }

/** The text's equivalence: same characters. */
object zo2 {
    @JvmField
    val m: (Any?, Any?) -> Boolean = { a, b -> (a as CharSequence).contentEquals(b as CharSequence) }
}

/** Key selector 18: whether a selection is collapsed. */
class l62(val kind: Int) : (Any?) -> Any? {
    override fun invoke(range: Any?): Any? = PackedRange.isCollapsed(range as Long)
}

/** Reads the field's state: 5 its text, 4 its selection. */
class ni(val node: fp2, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = node.a.d().let { if (kind == 5) it.h else it.i }
}

/** collect. */
suspend fun Flow<Any?>.b(collector: FlowCollector<Any?>) = collect(collector)

/** The observers' collectors: 0 hides the toolbar on a text change, 1 shows it for a selected range only. */
class ap2(val node: fp2, val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        node.toolbar = kind == 1 && !PackedRange.isCollapsed(value as Long)
    }
}
