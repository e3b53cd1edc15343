/*
 * Drives CoroutineBody through its numbered kinds and checks what each one visibly does. Each kind
 * is built from a receiver and an argument and invoked with one parameter. The outcomes checked
 * are interactions, locks, text input sessions, popup positions, flow forwarding, animation and
 * scrolling, preferences, subscriptions, snapshot state, serial work, and paged search with
 * article loading. Every test runs on a TestFrameClock under a 9 second timeout. Values sent to
 * sink land in got, which some tests read by position.
 */
package unnamed

import android.net.Uri
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.MutatePriority.PreventUserInput
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.paging.PagingSource.LoadResult
import com.sun.net.httpserver.HttpServer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.Continuation

@RunWith(RobolectricTestRunner::class)
class CoroutineBodyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val got = mutableListOf<Any?>()
    private val sink = object : StreamCollector {
        // Stores each value and returns Unit at once, so emits through sink never suspend.
        override fun emit(value: Any?, completion: Continuation<Any?>): Any? = got.add(value).let { Unit }
    }

    /** Runs a kind on its captured (receiver, argument) and lambda parameter: its result. */
    private suspend fun run(kind: Int, receiver: Any?, argument: Any?, param: Any? = null): Any? =
        suspendCoroutineUninterceptedOrReturn { CoroutineBody(receiver, argument, null, kind.toByte()).invoke(param, it) }

    private fun test(body: suspend kotlinx.coroutines.CoroutineScope.() -> Unit) = runBlocking(TestFrameClock()) { withTimeout(9000, body) }

    /**
     * Sends pending snapshot apply notifications so observers of changed states are told, then
     * waits 20 ms for them to act.
     */
    private suspend fun settle() = Snapshot.sendApplyNotifications().also { delay(20) }

    @Test
    fun kinds0To2EmitInteractionsAndMoveTheControllerUnderItsLock() = test {
        val s = Sink()
        val seen = mutableListOf<Interaction>()
        // UNDISPATCHED subscribes before run(0) emits, so the press is not missed.
        val job = launch(start = UNDISPATCHED) { s.source.interactions.toList(seen) }
        val press = PressInteraction.Press(Offset.Zero)
        val release = PressInteraction.Release(press)
        run(0, s, press)
        run(1, s, release)
        yield()
        assertEquals(listOf(press, release), seen)
        job.cancel()
        val controller = PresetController()
        val holder = Ref.ObjectRef<Any?>().apply { element = controller }
        // Kind 2 with a null receiver sets the absent preset on the controller held in the Ref;
        // with 1 as receiver it sets the present preset.
        run(2, null, holder)
        assertEquals(Presets.absent, controller.preset)
        run(2, 1, holder)
        assertEquals(Presets.present, controller.preset)
    }

    @Test
    fun kind3KeepsTheInputSessionUntilCancelled() = test {
        val host = InputSessionHost()
        val input = host.textInput
        // Kind 3 stays suspended while the session is open. By the time launch returns, StartInput
        // has been sent and a session is set.
        val job = launch(start = UNDISPATCHED) { run(3, null, host, AndroidComposeView()) }
        assertEquals(listOf(TextInputCommand.StartInput), input.commands.sent)
        assertNotNull(input.session.get())
        // Cancelling ends the session: StopInput is sent second and the session is cleared.
        job.cancelAndJoin()
        assertEquals(TextInputCommand.StopInput, input.commands.sent[1])
        assertNull(input.session.get())
    }

    @Test
    fun kind4RepositionsThePopupWhenItsHostMoves() = test {
        var at = intArrayOf(3, 4)
        // The View reports whatever at holds as its screen location, so reassigning at moves the
        // host.
        val popup = PopupLayout(object : View(app) {
            override fun getLocationOnScreen(out: IntArray) { at.copyInto(out) }
        })
        val job = launch { run(4, null, popup, this) }
        // Six yields give the loop time to check the host: one update for the first position, and
        // a second only after the location changes.
        repeat(6) { yield() }
        assertEquals(1, popup.positionUpdates)
        at = intArrayOf(5, 6)
        repeat(6) { yield() }
        assertEquals(2, popup.positionUpdates)
        job.cancel()
    }

    @Test
    fun flowKindsHandOnWhatTheyCollect() = test {
        // Kind 7 drains the closed channel into sink. Kind 8 turns null, 2, 2, 3 into just 2 and
        // 3. Kind 9 emits a with its index 0.
        run(7, Channel<Any?>(2).apply { send(1); close() }, sink)
        run(8, null, StateHolder(flowOf(null, 2, 2, 3)), sink)
        run(9, flowOf("a").asStream(), sink)
        assertEquals(listOf(1, 2, 3, IndexedValue(0, "a")), got)
        // Kind 10 sends 4 into the produce channel. Kinds 11 and 20 emit 5 and 6 to sink, and kind
        // 15 hands 7 to the handler.
        assertEquals(listOf<Any?>(4), produce<Any?> { run(10, null, StreamProducer(flowOf(4)), this) }.toList())
        run(11, null, StreamProducer(flowOf(5)), sink)
        run(20, null, flowOf(6).asStream(), sink)
        run(15, null, RequestHandler { got += it }, 7)
        val twice: suspend (Any?) -> Any? = { yield(); it as Int * 2 }
        // Kind 14 applies the suspending function to the value in PendingCall: 4 doubled is 8.
        assertEquals(8, run(14, twice, PendingCall(4)))
        // The first four entries of got come from kinds 7 to 9 above.
        assertEquals(listOf(5, 6, 7), got.drop(4))
    }

    @Test
    fun kinds5And27CollectHotStreamsUntilCancelled() = test {
        val events = MutableSharedFlow<Any?>()
        val state = MutableStateFlow<Any?>("s")
        // Both start undispatched, so both are collecting before events.emit; the state flow's
        // current value s arrives first.
        val jobs = listOf(launch(start = UNDISPATCHED) { run(5, events.asStream(), EventTarget { got += it }) },
            launch(start = UNDISPATCHED) { run(27, state.asStream(), sink) })
        events.emit("e")
        yield()
        assertEquals(listOf("s", "e"), got)
        jobs.forEach { it.cancel() }
    }

    @Test
    fun kind6HoldsTheLockOnlyWhileEnabled() = test {
        val lock = InputLock()
        val toggle = Toggle(true)
        // With the toggle enabled, kind 6 takes the lock at PreventUserInput priority and returns
        // while still holding it.
        run(6, toggle, lock)
        assertTrue(lock.isHeld() && lock.priority == PreventUserInput)
        // A second call waits for the lock. Once the toggle is off and the lock is released, it
        // finishes without taking it.
        val waiting = launch(start = UNDISPATCHED) { run(6, toggle, lock) }
        toggle.enabled = false
        lock.release()
        waiting.join()
        assertFalse(lock.isHeld())
    }

    @Test
    fun kinds12And28AnimateAndScroll() = test {
        val panel = SlidingPanel(AnimatedValue(Animatable(120f)))
        var hidden = false
        // Kind 12 ends with the offset at -120, the Runnable run and the panel no longer visible.
        run(12, panel, Runnable { hidden = true })
        assertEquals(-120f, panel.animator.offset)
        assertTrue(hidden && !panel.state.visible.value)
        var scrolled = 0f
        val by5: suspend ScrollScope.() -> Unit = { scrollBy(5f) }
        // Kind 28 runs the scroll block through the holder. The state consumes every delta, so
        // scrolled is 5.
        run(28, MutatorHolder(ScrollableState { scrolled += it; it }), by5)
        assertEquals(5f, scrolled)
    }

    @Test
    fun kinds13To18StoreCheckAndRefresh() = test {
        val prefs = mutablePreferencesOf()
        // Kind 13 writes the item list into prefs, where the Imported value contains the quoted
        // name d.
        run(13, null, listOf(DictionaryItem("d", "u")), prefs)
        assertTrue(prefs[PreferenceKeys.Imported]!!.contains("\"d\""))
        val empty = File.createTempFile("doc", "")
        val full = File.createTempFile("doc", "").apply { writeText("x") }
        // Kind 16 is true only for an existing empty file; a file with content and a missing file
        // both give false.
        assertEquals(listOf(true, false, false), listOf(empty, full, File("$full-none")).map { run(16, null, Uri.fromFile(it)) })
        val subs = listOf(Subscription("HTTP://A.org/x/"), Subscription("http://b.org", false), Subscription("http://c.org"))
        val repo = FeedRepository(FeedStore(subs))
        assertEquals(listOf(subs[0], subs[2]), run(18, repo, null))
        assertEquals(listOf(Subscription("http://a.org/x")), run(18, repo, listOf(" http://a.org/x", "http://b.org")))
        // Kind 17 stores the list, and the repository's state becomes Loaded with it.
        run(17, repo, subs.take(1))
        assertEquals(Loaded(subs.take(1)), repo.state.value)
    }

    @Test
    fun snapshotKindsFollowTheState() = test {
        val a = mutableStateOf(1)
        val b = mutableStateOf<Any?>(null)
        // Kind 19 copies a into b, kind 26 emits each value of a to sink, and kind 25 completes
        // with true once a equals 3.
        val jobs = listOf(launch { run(19, a, b) }, launch { run(26, a, sink) })
        val match = async { run(25, a, 3) }
        // Settling both before and after the change lets each observer see the initial 1 and then
        // 3.
        settle()
        a.value = 3
        settle()
        assertEquals(3, b.value)
        assertEquals(listOf(1, 3), got)
        assertEquals(true, match.await())
        jobs.forEach { it.cancel() }
    }

    @Test
    fun kind22RunsWorkOneAtATimeAndKind29CancelsItsKeepAlive() = test {
        val session = Session(Continuation(EmptyCoroutineContext) {})
        // The work logs a start, yields and then logs an end, so any interleaving would show up in
        // got.
        session.handler = SessionHandler(SerialExecutor()) { got += "$it+"; yield(); got += "$it-" }
        // The two launches run concurrently, yet a finishes before b starts.
        listOf("a", "b").map { launch { run(22, null, session, it) } }.joinAll()
        assertEquals(listOf("a+", "a-", "b+", "b-"), got)
        // Kind 29 returns the deferred's 1, and afterwards none of the test's child jobs is still
        // active.
        assertEquals(1, run(29, null, PendingWork(async { 1 }), this))
        assertTrue(coroutineContext[kotlinx.coroutines.Job]!!.children.none { it.isActive })
    }

    @Test
    fun kinds21To24SearchTheSourcesAndLoadArticles() = test {
        val monitor = IndexMonitor(File(app.cacheDir, "cb"), HeaderCache())
        // Source a holds 61 keys, ca00 to ca60; source b holds the single key ca5b.
        monitor.write("a", (0..60).map { IndexEntry("ca%02d".format(it), "") })
        monitor.write("b", listOf(IndexEntry("ca5b", "")))
        val merger = ResultMerger(monitor, listOf(IndexSource("A", "a"), IndexSource("B", "b")), "Ca")
        // Kind 21 loads the first page of both sources merged, for the query Ca.
        val page = run(21, null, merger, this) as LoadResult.Page<*, *>
        val first = page.data.map { it as SourceEntry }
        // Keys are merged in order, so ca5b from B follows ca59, takes position 60, and leaves
        // ca60 for a later page.
        assertEquals(listOf("ca00", "ca58", "ca59", "ca5b"), first.map { it.key }.slice(listOf(0, 58, 59, 60)))
        assertEquals("A", first[0].source)
        // Only source 0 still has entries, so the next key carries a single cursor.
        assertEquals(listOf(0), (page.nextKey as Batch).cursors.map { it.index })
        // Loading a batch with a cursor on source a gives only ca60.
        val again = merger.mergeResults(Batch(listOf(SourceCursor(0, monitor.seek("a", "ca")))), 99) as LoadResult.Page<*, *>
        assertEquals(listOf("ca60"), again.data.map { (it as SourceEntry).key })
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/t/a/ca01") { it.sendResponseHeaders(200, 4); it.responseBody.use { o -> o.write("text".toByteArray()) } }
            start()
        }
        // Points the fetcher at the local server, which serves only /t/a/ca01.
        app.getSharedPreferences("settings", 0).edit().putString(ArticleFetcher.ADDRESS_KEY, "http://127.0.0.1:${server.address.port}/t").commit()
        val loader = ArticleLoader(ArticleFetcher(app), monitor, MutableStateFlow(listOf(IndexSource("A", "a"), IndexSource("B", "b", false))))
        // first[1] is ca01 from source A and loads. first[2] is ca02, has no path on the server,
        // and gives LoadError.
        assertEquals(Loaded("text"), run(23, loader, first[1]))
        assertEquals(LoadError("Article not found", null), run(23, loader, first[2]))
        server.stop(0)
        // With the server stopped, the same entry fails with a different message.
        assertEquals("Failed to load article", (run(23, loader, first[1]) as LoadError).message)
        // A blank query gives EmptyResults. CA5 lists ca50 to ca59 only, because B, which holds
        // ca5b, is disabled in this loader's sources.
        assertEquals(Loaded(EmptyResults), run(24, " ", loader))
        assertEquals((50..59).map { "ca$it" }, ((run(24, "CA5", loader) as Loaded).value as List<*>).map { (it as SourceEntry).key })
    }
}
