// Stands in for androidx.lifecycle's SavedStateHandleSupport (lifecycle-viewmodel-savedstate,
// Android only and not served here): k makes a SavedStateHandle (m32) from CreationExtras, with the
// default arguments found under DEFAULT_ARGS_KEY.
package unnamed

import android.os.Bundle
import androidx.lifecycle.viewmodel.CreationExtras

object t13 {
    @JvmField
    val DEFAULT_ARGS_KEY = object : CreationExtras.Key<Bundle> {}

    @JvmStatic
    fun k(extras: ey): m32 {
        val args = extras.extras[DEFAULT_ARGS_KEY]
        return m32(args?.keySet()?.associateWithTo(HashMap()) { @Suppress("DEPRECATION") args.get(it) } ?: HashMap())
    }
}
