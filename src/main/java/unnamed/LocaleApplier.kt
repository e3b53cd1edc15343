/*
 * Stores the chosen language tag in settings and, on Android 13 (API 33) and newer, applies it as
 * the app's own locale through LocaleManager. It then publishes the tag to the view model; save
 * only writes it to the separate store.
 */
package unnamed

import android.app.LocaleManager
import android.os.Build
import android.os.LocaleList

class LocaleApplier(
    private val viewModel: MainViewModel,
    private val tag: String,
) {
    suspend fun apply() {
        viewModel.settings.setLanguage(tag)
        if (Build.VERSION.SDK_INT >= 33) {
            // The tag "system" becomes an empty locale list, which clears the per-app locale so
            // the device language applies.
            val locales = if (tag == "system") {
                LocaleList.getEmptyLocaleList()
            } else {
                LocaleList.forLanguageTags(tag)
            }
            viewModel.context.getSystemService(LocaleManager::class.java)?.applicationLocales = locales
        }
        viewModel.language.value = tag
    }

    suspend fun save() {
        viewModel.store.setLanguage(tag)
    }
}
