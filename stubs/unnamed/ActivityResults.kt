// Stands in for androidx.activity's result API (ActivityResultRegistry, its callback, contract,
// launcher and ActivityResult) as rememberLauncherForActivityResult uses it: not served here.
package unnamed

import android.os.Bundle
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import java.io.Serializable

/** ActivityResultRegistry: saved results, registered callbacks, parsed pending results, request codes. */
class StateRegistry(@JvmField val bundle: Bundle = Bundle()) {
    @JvmField val values = LinkedHashMap<String, Registration>()
    @JvmField val pending = LinkedHashMap<String, Any?>()
    @JvmField val requestCodes = LinkedHashMap<String, Int>()

    /** registerKey: gives the key a request code once. */
    fun validateKey(key: String) {
        if (key !in requestCodes) requestCodes[key] = requestCodes.size + 0x10000
    }

    fun unregister(key: String) {
        requestCodes.remove(key)
        values.remove(key)
    }
}

/**
 * ActivityResultContract: parses a raw result. Its static validate is Kotlin's check that a lambda
 * is a function of the given arity, under the same name in ActionDispatcher.
 */
abstract class ValueProvider {
    abstract fun decode(value: Any?, flags: Int): Any?

    companion object {
        /** The raw result saved in the bundle under key. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun restore(key: String, bundle: Bundle): Any? = bundle.getSerializable(key)

        @JvmStatic
        fun validate(arity: Int, fn: Any?) {
            kotlin.jvm.internal.TypeIntrinsics.beforeCheckcastToFunctionOfArity(fn, arity)
        }
    }
}

/** ActivityResult: the result code (flags) and the data. */
class SavedValue(@JvmField val flags: Int, @JvmField val value: Any?) : Serializable

/**
 * The result callback: hands the result to the current onResult function held in state; run (as
 * CacheCleaner calls it) calls the current function with no result.
 */
class Callback(@JvmField val state: State<Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun resume(result: Any?) {
        (state.value as (Any?) -> Any?)(result)
    }

    @Suppress("UNCHECKED_CAST")
    fun run() {
        (state.value as () -> Any?)()
    }
}

/** CallbackAndContract. */
class Registration(@JvmField val callback: Callback, @JvmField val provider: ValueProvider)

/** The launcher that register returns (kind 1); unregister forgets its key. */
class RestoreAction(
    @JvmField val registry: StateRegistry,
    @JvmField val key: String,
    @JvmField val provider: ValueProvider,
    @JvmField val kind: Byte,
) {
    fun unregister() = registry.unregister(key)
}

/** Holds the launcher of rememberLauncherForActivityResult. */
class Slot {
    @JvmField var onDispose: Any? = null
}

/** The DisposableEffect results: kind 0 unregisters the slot's launcher; kind 2 dismisses the popup. */
class DisposableHandle(@JvmField val target: Any?, @JvmField val kind: Byte) : DisposableEffectResult {
    override fun dispose() {
        if (kind.toInt() == 0) ((target as Slot).onDispose as RestoreAction).unregister()
        else (target as PopupLayout).dismiss()
    }
}
