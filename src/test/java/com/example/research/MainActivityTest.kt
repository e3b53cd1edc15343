/*
 * Robolectric tests that start MainActivity and check its view model end to end. They cover
 * restoring stored dictionaries and settings, importing dictionary files, paged search over the
 * enabled dictionaries, and downloads with a progress notification and a cancel action. The
 * helpers poll while idling the main looper, so work posted to the main thread gets to run. A
 * local HTTP server holds requests back behind a semaphore so a download can be observed midway.
 * The suppression at file level lets the tests reach members that are not visible from outside
 * their module.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.research

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.paging.PageEvent
import androidx.paging.PagingData
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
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
import org.robolectric.annotation.Config
import unnamed.DictionaryEntry
import unnamed.DictionaryItem
import unnamed.DictionarySettings
import unnamed.IndexResult
import unnamed.MainViewModel
import unnamed.SourceEntry
import unnamed.SourceRecord
import unnamed.WordFound
import unnamed.WordMissing
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as ReSearchApplication

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().viewModel

    /** Runs the main looper until [done] gives a value. */
    private fun <T : Any> until(done: () -> T?): T {
        // Up to 250 tries spaced 20 ms apart, about five seconds in all; the main looper is idled
        // between tries, and a null result means keep waiting.
        for (i in 0 until 250) done()?.let { return it } ?: Thread.sleep(20).also { shadowOf(Looper.getMainLooper()).idle() }
        throw AssertionError("not done")
    }

    /**
     * await runs only after the Deferred has completed, so runBlocking returns at once and never
     * blocks the looper.
     */
    private fun <T : Any> Deferred<T>.get() = until { if (isCompleted) runBlocking { await() } else null }

    @Test
    fun startsWithTheStoredDictionariesAndSettings() {
        // The empty .dict file in the store directory is what the later check on store names
        // expects to find.
        File(app.store().dir.apply { mkdirs() }, "de.dict").writeText("")
        app.onCreate()
        runBlocking {
            app.getDictionaryRepository().writeEntry(DictionaryEntry("en", "/d/en.txt"))
            app.getDictionaryRepository().importDictionary(DictionaryItem("en", "content://en"))
            app.getDictionaryRepository().setLanguage("de")
        }
        val vm = start()
        // Waits until the settings, the source list and the screen are all non-null, because they
        // load separately.
        until { vm.loadedSettings.value?.takeIf { vm.state.source.value != null && vm.screen.value != null } }
        assertEquals(setOf("en"), vm.names.value)
        assertEquals(listOf(DictionaryItem("en", "content://en")), vm.state.source.value)
        assertEquals(DictionarySettings(false, false, false, true), vm.loadedSettings.value)
        assertEquals(app.getIndexRepository(), vm.indexRepository)
        assertEquals(listOf("de.dict"), until { app.store().names.ifEmpty { null } })
        assertEquals(listOf("", "de"), listOf(vm.status.value, vm.language.value))
    }

    private val la = "content://com.android.externalstorage.documents/document/primary%3ADownload%2Fla.txt"

    /** Starts the app and imports en.txt (named en inside) and la.txt (from a content Uri). */
    private fun imported(): MainViewModel {
        val vm = start()
        // The '# en' line names the dictionary inside the file, so the import below reports en,
        // not the file name, and counts two entries.
        File(app.cacheDir, "en.txt").writeText("# en\nchat\tcat\nChatter\tx\n")
        File(app.cacheDir, "la.txt").writeText("chatus\tx\nchat\tfeles\n")
        // Before any import, a lookup finds nothing.
        assertTrue(runBlocking { app.getIndexRepository().resolve("chatus") } === WordMissing)
        assertEquals(IndexResult(2, "en"), vm.importDictionary("${app.cacheDir}/en.txt", "file:///x/en.txt").get())
        assertEquals(IndexResult(2, "la"), vm.importDictionary("${app.cacheDir}/la.txt", la).get())
        return vm
    }

    @Test
    @Config(qualifiers = "de")
    fun importsDictionariesThroughTheViewModel() {
        val vm = imported()
        val stored = listOf(DictionaryEntry("en", "file:///x/en.txt"), DictionaryEntry("la", la))
        assertEquals(stored, runBlocking { vm.dictionaryRepository.defaultLookupCache.first() })
        assertEquals(stored, until { vm.screen.value?.first()?.takeIf { (it as List<*>).size == 2 } })
        // CHAT resolves to en's cat, so lookups ignore case and take en's entry over la's feles.
        assertEquals(listOf("x", "cat"), listOf("chatus", "CHAT").map { (runBlocking { app.getIndexRepository().resolve(it) } as WordFound).text })
        assertEquals("Endgültiger Index wird geschrieben", vm.status.value)
        // A missing file gives an error result rather than an exception.
        assertTrue(vm.importDictionary("/none.txt", "x").get().error.startsWith("Dictionary file not found"))
    }

    /** The first page of the search results of [text]: sourceId/key of each entry. */
    private fun MainViewModel.search(text: String) = runBlocking {
        query.value = text to true
        val data = CompletableDeferred<PagingData<*>>()
        val job = launch { results.collect { data.complete(it as PagingData<*>) } }
        // Load-state updates are skipped; the first event that carries data is taken.
        val event = data.await().flow.first { it !is PageEvent.LoadStateUpdate }
        job.cancel()
        ((event as? PageEvent.Insert)?.pages?.flatMap { it.data } ?: (event as PageEvent.StaticList).data).map { (it as SourceEntry).run { "$sourceId/$key" } }
    }

    @Test
    fun searchesTheEnabledDictionaries() {
        val vm = imported()
        // la's source id is the encoded document path of its Uri. The spaces around the query are
        // trimmed, and exact keys come before longer ones.
        assertEquals(listOf("en/chat", "primary%3ADownload%2Fla/chat", "en/chatter", "primary%3ADownload%2Fla/chatus"), vm.search(" Chat "))
        runBlocking { vm.dictionaryRepository.setDictionaryEnabled("en", false) }
        assertEquals(listOf("primary%3ADownload%2Fla/chat", "primary%3ADownload%2Fla/chatus"), vm.search("chat"))
        // A blank query gives no results.
        assertEquals(emptyList<String>(), vm.search(" "))
    }

    @Test
    fun downloadsShowTheirPercentAndCancelStopsThem() {
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        val text = { posted.getNotification(1)?.extras?.run { "${getCharSequence(Notification.EXTRA_TITLE)} ${getCharSequence(Notification.EXTRA_TEXT)}" } }
        val gate = Semaphore(0)
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            if (ex.requestURI.path != "/a") gate.acquire()
            // The length 2 matches the two bytes of ok.
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.use { it.write("ok".toByteArray()) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/"
        val vm = start()
        val first = vm.download(listOf(SourceRecord("a", url + "a"), SourceRecord("b", url + "b")))
        // With a finished and b held back, one of two files is done, shown as 50%.
        until { text()?.takeIf { it == "Downloading dictionaries 50%" } }
        gate.release()
        runBlocking { first.join() }
        assertEquals("ok ok", listOf("a", "b").joinToString(" ") { File(app.store().dir, it).readText() })
        // The notification is gone once every download has finished.
        assertEquals(0, posted.size())
        val second = vm.download(listOf(SourceRecord("c", url + "c")))
        until { text() }
        // Sending the notification's only action cancels the running download.
        posted.getNotification(1).actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // Releases the held request so the server thread can finish; the job was already cancelled
        // by the action.
        gate.release()
        runBlocking { second.join() }
        server.stop(0)
        assertTrue(second.isCancelled)
        // A cancelled download leaves no partial file behind.
        assertFalse(File(app.store().dir, "c").exists())
        assertEquals(0, posted.size())
    }
}
