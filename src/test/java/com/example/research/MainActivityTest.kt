package com.example.research

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.DictionaryEntry
import unnamed.DictionaryItem
import unnamed.DictionarySettings
import unnamed.SourceRecord
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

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

    @Test
    fun downloadsShowTheirPercentAndCancelStopsThem() {
        val app = RuntimeEnvironment.getApplication() as ReSearchApplication
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        val text = { posted.getNotification(1)?.extras?.run { "${getCharSequence(Notification.EXTRA_TITLE)} ${getCharSequence(Notification.EXTRA_TEXT)}" } }
        val gate = Semaphore(0)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            if (ex.requestURI.path != "/a") gate.acquire()
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.use { it.write("ok".toByteArray()) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/"
        val vm = Robolectric.buildActivity(MainActivity::class.java).setup().get().viewModel
        val first = vm.download(listOf(SourceRecord("a", url + "a"), SourceRecord("b", url + "b")))
        for (i in 0 until 250) if (text() != "Downloading dictionaries 50%") Thread.sleep(20)
        assertEquals("Downloading dictionaries 50%", text())
        gate.release()
        runBlocking { first.join() }
        assertEquals("ok ok", listOf("a", "b").joinToString(" ") { File(app.store().dir, it).readText() })
        assertEquals(0, posted.size())
        val second = vm.download(listOf(SourceRecord("c", url + "c")))
        for (i in 0 until 250) if (text() == null) Thread.sleep(20)
        posted.getNotification(1).actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        gate.release()
        runBlocking { second.join() }
        server.stop(0)
        assertTrue(second.isCancelled)
        assertFalse(File(app.store().dir, "c").exists())
        assertEquals(0, posted.size())
    }
}
