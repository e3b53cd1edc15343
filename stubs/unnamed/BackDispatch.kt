// Stands in for androidx.activity's back handling (not served here): OnBackPressedDispatcher and its
// owner, OnBackPressedCallback with its cancellables, the host that holds a dispatcher or its owner
// (BackHandlerHost), the callback pair of a BackHandler (BackCallbacks), and the lifecycle-bound
// registration (BackCallbackEntry with its CallbackWrapper).
package unnamed

/** A back callback entry: enabled while its lifecycle is started; removed when it is destroyed. */
open class BackCallbackEntry(
    @JvmField val callback: OnBackPressedCallback? = null,
    @JvmField val wrapper: CallbackWrapper? = null,
) {
    var enabled = false
    @JvmField var removed = false

    fun remove() { removed = true }
}

/** The owner of a back dispatcher. */
open class OnBackPressedDispatcherOwner(val onBackPressedDispatcher: OnBackPressedDispatcher = OnBackPressedDispatcher())

/** The back dispatcher: the callbacks added to it. */
class OnBackPressedDispatcher {
    @JvmField val callbacks = ArrayList<Any?>()

    fun addCallback(callback: Any?) {
        // Only appends, while androidx.activity also gives the callback a cancellable that removes
        // it.
        callbacks.add(callback)
    }
}

class OnBackPressedCallback {
    @JvmField val cancellables = ArrayList<BackCallbackEntry>()
}

class CallbackWrapper(@JvmField val receiver: Any?, @JvmField val callback: OnBackPressedCallback)

class BackCallbacks(@JvmField val callback: OnBackPressedCallback, @JvmField val handler: Any?)

class BackHandlerHost(
    @JvmField val dispatcher: OnBackPressedDispatcher?,
    @JvmField val dispatcherOwner: OnBackPressedDispatcherOwner?,
)
