// Stands in for androidx.activity's result API (ActivityResultRegistry, ActivityResultCallback,
// ActivityResultContract, ActivityResultLauncher and ActivityResult, and the launcher's holder) as
// rememberLauncherForActivityResult uses it: not served here.
package unnamed

import android.os.Bundle
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import java.io.Serializable

/** ActivityResultRegistry: saved results, registered callbacks, parsed pending results, request codes. */
class ActivityResultRegistry(@JvmField val pendingResults: Bundle = Bundle()) {
    @JvmField val keyToCallback = LinkedHashMap<String, CallbackAndContract>()
    @JvmField val parsedPendingResults = LinkedHashMap<String, Any?>()
    @JvmField val keyToRc = LinkedHashMap<String, Int>()

    /** Gives the key a request code once. */
    fun registerKey(key: String) {
        // Codes count up from 0x10000 here, while androidx.activity picks random unused codes.
        if (key !in keyToRc) keyToRc[key] = keyToRc.size + 0x10000
    }

    fun unregister(key: String) {
        // Parsed and pending results stay here, while androidx.activity's unregister also drops
        // those for the key.
        keyToRc.remove(key)
        keyToCallback.remove(key)
    }

    class CallbackAndContract(@JvmField val callback: ActivityResultCallback, @JvmField val contract: ActivityResultContract)
}

/** ActivityResultContract: parses a raw result, given its data and then its result code. */
abstract class ActivityResultContract {
    abstract fun parseResult(data: Any?, resultCode: Int): Any?
}

/** ActivityResult: the result code and the data. */
class ActivityResult(@JvmField val resultCode: Int, @JvmField val data: Any?) : Serializable

/** ActivityResultCallback: hands the result to the current onResult function held in state. */
class ActivityResultCallback(@JvmField val state: State<Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun onActivityResult(result: Any?) {
        (state.value as (Any?) -> Any?)(result)
    }
}

/** The ActivityResultLauncher that register returns (kind 1); unregister forgets its key. */
class ActivityResultLauncher(
    @JvmField val registry: ActivityResultRegistry,
    @JvmField val key: String,
    @JvmField val contract: ActivityResultContract,
    @JvmField val kind: Byte,
) {
    fun unregister() = registry.unregister(key)
}

/** Holds the launcher of rememberLauncherForActivityResult. */
class ActivityResultLauncherHolder {
    @JvmField var launcher: Any? = null
}

/** The DisposableEffect results: kind 0 unregisters the held launcher; kind 2 dismisses the popup. */
class DisposableHandle(@JvmField val target: Any?, @JvmField val kind: Byte) : DisposableEffectResult {
    override fun dispose() {
        if (kind.toInt() == 0) ((target as ActivityResultLauncherHolder).launcher as ActivityResultLauncher).unregister()
        else (target as PopupLayout).dismiss()
    }
}
