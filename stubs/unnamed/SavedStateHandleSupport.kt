// Stands in for androidx.lifecycle's SavedStateHandleSupport (lifecycle-viewmodel-savedstate,
// Android only and not served here): createSavedStateHandle makes a SavedStateHandle from
// CreationExtras, with the default arguments found under DEFAULT_ARGS_KEY.
@file:JvmName("SavedStateHandleSupport")

package unnamed

import android.os.Bundle
import androidx.lifecycle.viewmodel.CreationExtras

@JvmField
val DEFAULT_ARGS_KEY = object : CreationExtras.Key<Bundle> {}

/**
 * Reads only the default arguments; AndroidX also needs the owner keys and throws without them.
 */
fun CreationExtras.createSavedStateHandle(): SavedStateHandle {
    val args = this[DEFAULT_ARGS_KEY]
    return SavedStateHandle(args?.keySet()?.associateWithTo(HashMap()) { @Suppress("DEPRECATION") args.get(it) } ?: HashMap())
}
