/*
 * Tests article loading under Robolectric. A local HttpServer serves one article, and
 * ArticleViewModel is driven until it reaches a loaded or error state; the test then checks the
 * result, the memory cache, the saved copy and the request count. The other tests run
 * ArticleLoadCoroutine as a suspend block. One copies kept folder entries through MainViewModel.
 * The other runs it as a mutation under MutationGuard, where a new mutation cancels the running
 * one but is refused when the current one has a higher priority.
 */
package unnamed

import android.net.Uri
import android.os.Looper
import androidx.compose.foundation.MutatePriority
import com.example.research.ReSearchApplication
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ArticleLoadCoroutineTest {
    private val app = RuntimeEnvironment.getApplication() as ReSearchApplication
    private var hits = 0
    /**
     * Port 0 lets the OS pick a free port, and load reads it back from server.address. Only
     * /a/news/tech/3 is registered, so any other page gets a not-found reply, and hits counts the
     * requests that really reached the server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/a/news/tech/3") { ex ->
            hits++
            val body = "First\n\n Second \n".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Polls up to 500 times, 10 ms apart, so about 5 s. Each round idles the main looper first, so
     * work posted to it has run before check is asked. The test fails if check never holds.
     */
    private fun until(check: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (check()) return; Thread.sleep(10) }
        fail("timed out")
    }

    /**
     * Clears state before loading so that the wait cannot be satisfied by the previous load's
     * result.
     */
    private fun load(vm: ArticleViewModel, page: Int): ArticleUiState? {
        app.getSharedPreferences("settings", 0).edit()
            .putString(ArticleFetcher.ADDRESS_KEY, "http://127.0.0.1:${server.address.port}/a").commit()
        vm.state.value = null
        vm.load(ArticleRef("id$page", "T", "news", "tech", page))
        until { vm.state.value.let { it is ArticleLoaded || it is ArticleError } }
        return vm.state.value
    }

    @Test
    fun missFetchesParsesCachesAndSavesThenHitUsesTheCache() {
        val vm = ArticleViewModel(app)
        // Fills the cache to 50 entries first. After the load the size is still 50 and k0 is gone,
        // so adding the article pushed out the first-inserted entry.
        repeat(50) { vm.cache["k$it"] = emptyList<Any>() }
        val loaded = load(vm, 3)
        // The served body "First\n\n Second \n" comes back as its non-blank lines, trimmed.
        assertEquals(ArticleLoaded("id3", listOf("First", "Second"), "T", "news"), loaded)
        assertEquals(50, vm.cache.size)
        assertFalse("k0" in vm.cache)
        // The saved copy may appear only after the state is set, hence the polling; it holds the
        // lines joined by single newlines.
        until { File(app.cacheDir, "last_article.txt").let { it.exists() && it.readText() == "First\nSecond" } }
        // A second load of the same page gives an equal state while hits stays 1, so it was served
        // from the cache.
        assertEquals(loaded, load(vm, 3))
        assertEquals(1, hits)
    }

    @Test
    fun failedFetchGivesTheErrorState() {
        assertEquals(ArticleError("id4", "Could not load the article: Article not found"), load(ArticleViewModel(app), 4))
    }

    @Test
    fun keptFolderEntriesGoToTheHandlerAndFailuresComeBackAsResults() = runBlocking {
        val dir = File(app.filesDir, "in").apply { mkdirs() }
        for (name in listOf("a", "b", "c")) File(dir, name).writeText(name)
        val vm = MainViewModel(app, app.getIndexRepository(), app.getDictionaryRepository(), SavedStateHandle())
        // Runs the coroutine as the block of a coroutineScope and casts its return to Result, so
        // failures are read as values rather than caught.
        suspend fun run(uri: Uri) = coroutineScope(ArticleLoadCoroutine(null, vm, uri, setOf("a", "c"), null).asSuspend<Any?>()) as Result<*>
        assertTrue(run(Uri.fromFile(dir)).isSuccess)
        // Of the entries a, b and c, only a and c, the names in the set, end up in the
        // dictionaries directory.
        assertEquals(listOf("a", "c"), File(app.getExternalFilesDir(null), "dictionaries").list()!!.sorted())
        // A uri with no file path fails inside the coroutine, and the NullPointerException comes
        // back wrapped in the Result.
        assertTrue(run(Uri.parse("x:")).exceptionOrNull() is NullPointerException)
    }

    @Test
    fun mutationInterruptsTheCurrentOneUnlessItHasAHigherPriority() = runBlocking {
        val guard = MutationGuard()
        // Every mutation built here shares the one guard, so each new one sees the previous one as
        // current.
        fun mutation(body: suspend () -> Any?) = ArticleLoadCoroutine(guard, SuspendBlock { callSuspend(it, body) }, null, 1.toByte())
        supervisorScope {
            // UNDISPATCHED runs the first mutation up to awaitCancellation at once, so it is
            // current before the second one starts.
            val first = async(start = UNDISPATCHED, block = mutation { awaitCancellation() }.asSuspend<Any?>())
            assertEquals("done", coroutineScope(mutation { "done" }.asSuspend<Any?>()))
            assertTrue(first.isCancelled)
        }
        // Once both have ended, the guard has no current mutation and its mutex is unlocked again.
        assertNull(guard.current.get())
        assertFalse(guard.lock.mutex.isLocked)
        // Planting a UserInput mutation as current makes the builder's next mutation be refused
        // with the message below.
        guard.current.set(Mutation(MutatePriority.UserInput, Job()))
        val refused = runCatching { coroutineScope(mutation { "no" }.asSuspend<Any?>()) }.exceptionOrNull()
        assertEquals("Current mutation had a higher priority", refused?.message)
    }
}
