// Stands in for androidx.savedstate's SavedStateRegistry: an Android-only library not served here.
package unnamed

/** SavedStateRegistry: runOnNextRecreation() asks for the Recreator to run on the next recreation. */
open class SavedStateRegistry {
    @JvmField var recreatorPending = false

    /**
     * Takes no class argument, unlike AndroidX, and only sets a flag.
     */
    fun runOnNextRecreation() { recreatorPending = true }
}
