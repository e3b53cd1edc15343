// Stands in for androidx.activity's back-navigation callback entry (ej1) and dispatcher (kj1) and
// for androidx.savedstate's SavedStateRegistry (y12): Android-only libraries not served here.
package unnamed

/** A back callback entry: enabled while its lifecycle is started; removed when it is destroyed. */
open class ej1 {
    @JvmField var enabled = false
    @JvmField var removed = false

    fun g(enabled: Boolean) { this.enabled = enabled }
    fun e() { removed = true }
}

/** The back-navigation dispatcher. */
open class kj1

/** SavedStateRegistry: l() asks for the Recreator to run on the next recreation. */
open class y12 {
    @JvmField var runOnNextRecreation = false

    fun l() { runOnNextRecreation = true }
}
