/*
 * Tests LocaleApplier against Robolectric's LocaleManager. apply stores the tag in settings,
 * publishes it on vm.language and sets the application locales. save only stores it.
 */
package unnamed

import android.app.LocaleManager
import android.os.LocaleList
import com.example.research.ReSearchApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocaleApplierTest {
    private val app = RuntimeEnvironment.getApplication() as ReSearchApplication
    private val vm = MainViewModel(app, app.getIndexRepository(), app.getDictionaryRepository(), SavedStateHandle())
    private fun locales() = app.getSystemService(LocaleManager::class.java)!!.applicationLocales

    @Test
    fun applyStoresSetsAndPublishes() = runBlocking {
        LocaleApplier(vm, "de").apply()
        // The tag "de" shows up in settings, on the view model and in the application locales.
        assertEquals(listOf("de", "de", LocaleList.forLanguageTags("de")), listOf(vm.store.settingsFlow.first(), vm.language.value, locales()))
        LocaleApplier(vm, "system").apply()
        // "system" clears the application locales to the empty list, which leaves the system
        // locale in use.
        assertEquals(LocaleList.getEmptyLocaleList(), locales())
    }

    @Test
    fun saveWritesTheTag() = runBlocking {
        LocaleApplier(vm, "fr").save()
        assertEquals("fr", vm.store.settingsFlow.first())
    }
}
