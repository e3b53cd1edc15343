package com.example.research

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.DictionaryEntry
import unnamed.DictionaryItem
import unnamed.DictionarySettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithTheStoredDictionariesAndSettings() {
        val app = RuntimeEnvironment.getApplication() as ReSearchApplication
        runBlocking {
            app.getDictionaryRepository().writeEntry(DictionaryEntry("en", "/d/en.txt"))
            app.getDictionaryRepository().importDictionary(DictionaryItem("en", "content://en"))
        }
        val vm = Robolectric.buildActivity(MainActivity::class.java).setup().get().viewModel
        for (i in 0 until 100) {
            if (vm.loadedSettings.value != null && vm.state.source.value != null) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(setOf("en"), vm.names.value)
        assertEquals(listOf(DictionaryItem("en", "content://en")), vm.state.source.value)
        assertEquals(DictionarySettings(false, false, false, true), vm.loadedSettings.value)
        assertEquals(app.getSearchTarget(), vm.searchTarget)
    }
}
