// Stands in for androidx.activity's back handling (not served here): the owners of the back
// dispatcher (qh, kj1), OnBackPressedCallback with its cancellables (fj1), the callback pair of a
// BackHandler (zt), and the lifecycle-bound registration (ej1 with its wrapper gj1). The
// dispatcher itself is gi (MultiLambdaParts.kt).
package unnamed

/** A back callback entry: enabled while its lifecycle is started; removed when it is destroyed. */
open class ej1(@JvmField val a: fj1? = null, @JvmField val b: gj1? = null) {
    @JvmField var enabled = false
    @JvmField var removed = false

    fun g(enabled: Boolean) { this.enabled = enabled }
    fun e() { removed = true }
}

/** The owner of a back dispatcher: b() gives it. */
open class kj1(private val dispatcher: gi = gi()) {
    fun b() = dispatcher
}

class fj1 {
    @JvmField val a = ArrayList<ej1>()
}

class gj1(@JvmField val a: Any?, @JvmField val b: fj1)

class zt(@JvmField val a: fj1, @JvmField val b: Any?)

class qh(@JvmField val a: gi?, @JvmField val b: kj1?)
