/*
 * Checks Action, a collector that handles each emitted value according to its variant byte, by
 * pushing values through emit and asserting on the objects it touches. Plain variants write state
 * or call a callback, suspending variants must finish their awaited work before emit returns,
 * channel variants forward values to a channel, and variant 5 posts or cancels a download
 * notification. Callbacks append to got in arrival order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.inputmethod.CursorAnchorInfo
import androidx.compose.runtime.mutableStateOf
import com.example.research.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.internal.*

@RunWith(RobolectricTestRunner::class)
class ActionHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val got = mutableListOf<Any?>()
    private val record = { p1: Any? -> got.add(p1) }

    // All values run inside one runBlocking, so any suspension in a variant completes before the
    // helper returns.
    private fun emit(target: Any?, variant: Int, vararg values: Any?) =
        runBlocking { Action(target, variant.toByte()).run { values.forEach { emit(it) } } }

    @Test
    fun plainVariantsHandEachValueOn() {
        var invalidated = 0
        emit(CacheOwner(onInvalidate = { invalidated++ }), 0, 1, 2)
        // Variant 0 invalidates once per value.
        assertEquals(2, invalidated)
        val state = mutableStateOf<Any?>(0)
        emit(LoadBlock(null, state), 8, 5)
        assertEquals(5, state.value)
        emit(mutableStateOf(record), 9, "query")
        emit(FloatCallbackHolder(record), 10, 2)
        // A pair of a double and an int becomes ListPosition(2, 5), with 2.7 truncated to 2.
        emit(record, 13, Pair(2.7, 5))
        assertEquals(listOf("query", 2f, ListPosition(2, 5)), got)
        val flag = mutableStateOf<Any?>(true)
        emit(FlagHolder(flag), 15, 1)
        // Variant 15 clears the flag.
        assertEquals(false, flag.value)
        emit(CursorAnchorInfoController(ImeManager(View(app))), 3, CursorAnchorInfo.Builder().build())
    }

    @Test
    fun suspendingVariantsAwaitTheirCalls() {
        val stages = object : StreamCollector {
            override fun emit(value: Any?, cont: Continuation<Any?>): Any? = callSuspend(cont) { yield(); got.add("g$value") }
        }
        val second = { p1: Any?, p2: Any? -> callSuspend(p2 as Continuation<Any?>) { yield(); got.add("f$p1") } }
        // "gx" comes before "fx", so the collector stage finishes before the second function runs.
        emit(StagedCollector(stages, second), 1, "x")
        var current: Any? = PanelHidden()
        val panel = object : Panel {
            override val state = Panel.Reader { current }
            override fun setShown(show: Boolean, completion: Continuation<Any?>?): Any? = callSuspend(completion!!) { got.add(show) }
        }
        emit(panel, 4, 1)
        current = "open"
        // The panel is shown only while its state reads as hidden, so two emits record one true.
        emit(panel, 4, 1)
        emit(EntryLoader { yield(); got.add(it) }, 14, "word")
        assertEquals(listOf("gx", "fx", true, "word"), got)
    }

    @Test
    fun channelVariantsSendAndAbortStops() {
        val channel = Channel<Any?>(4)
        runBlocking { Action(ChannelSender(channel)).emit("a") }
        emit(Producer(ChannelSender(channel)), 6, null)
        emit(EventRelay(ChannelSender(channel)), 11, "e")
        emit(channel, 12, Unit)
        // The null from variant 6 arrives as the NULL marker.
        assertEquals(listOf("a", NULL, "e", Unit), List(4) { channel.tryReceive().getOrThrow() })
        channel.close()
        // After close, a relay send is dropped without throwing.
        emit(EventRelay(ChannelSender(channel)), 11, "lost")
        val ref = Ref.ObjectRef<Any?>()
        val action = Action(ref, 7.toByte())
        // Variant 7 stores the first value, then aborts with an exception owned by this action.
        assertSame(action, assertThrows(AbortFlowException::class.java) { action.dispatch("first", null) }.owner)
        assertEquals("first", ref.element)
    }

    @Test
    fun downloadProgressPostsAndCancelsTheNotification() {
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notifier = DownloadNotifier(app)
        emit(DownloadProgressObserver(notifier, silenced = true), 5, DownloadProgress(5, R.string.app_name))
        // A silenced observer posts nothing.
        assertEquals(0, posted.size())
        emit(DownloadProgressObserver(notifier), 5, DownloadProgress(42, R.string.app_name))
        val n = posted.getNotification(1)
        // The title, text and progress all come from the 42 percent value.
        assertEquals("ReSearch 42% 42", n.extras.run { "${getCharSequence(Notification.EXTRA_TITLE)} ${getCharSequence(Notification.EXTRA_TEXT)} ${getInt(Notification.EXTRA_PROGRESS)}" })
        assertEquals("Cancel", n.actions.single().title)
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        emit(DownloadProgressObserver(notifier), 5, null)
        // A null progress cancels the notification.
        assertEquals(0, posted.size())
    }
}
