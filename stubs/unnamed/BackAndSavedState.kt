// Stands in for androidx.savedstate's SavedStateRegistry (y12): an Android-only library not served here.
package unnamed

/** SavedStateRegistry: l() asks for the Recreator to run on the next recreation. */
open class y12 {
    @JvmField var runOnNextRecreation = false

    fun l() { runOnNextRecreation = true }
}
