/*
 * Frames and small holders for Action's suspend methods and variants. Each ActionFrame subclass is
 * the resumable frame of one Action method. When ContinuationCore resumes a frame, invokeSuspend
 * stores the result, sets the sign bit of label and calls the same Action method again with null
 * as its first argument, passing the frame itself. The other classes carry the channels,
 * collectors, panel, loader and notification objects that Action's variants act on.
 * DownloadNotifier creates its two PendingIntents only on first use.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.channels.SendChannel
import kotlin.coroutines.Continuation

// The collaborators of Action (ActionHandler.kt), the FlowCollector whose variant picks what it does
// with each value.

// The frames of Action's suspend methods: a resume stores the result, marks label and re-enters.
abstract class ActionFrame(@JvmField val owner: Action, completion: Continuation<Any?>?) : ContinuationBase(completion) {
    /**
     * invokeSuspend sets the sign bit on every resume and keeps the other bits: a label of 2
     * becomes 2 or Int.MIN_VALUE, which is -2147483646.
     */
    @JvmField var label = 0
    @JvmField var result: Any? = null

    abstract fun reenter(): Any?

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return reenter()
    }
}

class HandleFlowContinuation(owner: Action, completion: Continuation<Any?>?) : ActionFrame(owner, completion) {
    @JvmField var input: Any? = null

    override fun reenter() = owner.handleFlow(null, this)
}

class HandleEventContinuation(owner: Action, completion: Continuation<Any?>?) : ActionFrame(owner, completion) {
    override fun reenter() = owner.handleEvent(null, this)
}

class FetchByNameContinuation(owner: Action, completion: Continuation<Any?>?) : ActionFrame(owner, completion) {
    override fun reenter() = owner.fetchByName(null, this)
}

class EmitContinuation(owner: Action, completion: Continuation<Any?>?) : ActionFrame(owner, completion) {
    override fun reenter() = owner.dispatch(null, this)
}

/** A producer (zip's second flow) and its channel. */
class Producer(@JvmField val channel: ChannelSender)

/** An event forwarder and its channel. */
class EventRelay(@JvmField val channel: ChannelSender)

/** The two stages of variant 1: firstStage gets each value first, then secondStage. */
class StagedCollector(@JvmField val firstStage: StreamCollector, @JvmField val secondStage: Function2<Any?, Any?, Any?>)

/** Compose's CursorAnchorInfoController and its input-method manager. */
class CursorAnchorInfoController(@JvmField val composeImm: ImeManager)

/** Compose's ComposeInputMethodManagerImpl: the view and its InputMethodManager. */
class ImeManager(@JvmField val view: View) {
    /**
     * The service is looked up again on each call and is not cached. The !! throws when the view's
     * context gives no InputMethodManager.
     */
    fun inputMethodManager(): InputMethodManager = view.context.getSystemService(InputMethodManager::class.java)!!
}

/**
 * A panel: state.read() is its current value; setShown(true) shows it. A hidden panel's value is
 * a PanelHidden.
 */
interface Panel {
    val state: Reader
    fun setShown(show: Boolean, completion: Continuation<Any?>?): Any?

    fun interface Reader {
        fun read(): Any?
    }
}

open class PanelHidden

/** A holder of a Float callback. */
class FloatCallbackHolder(@JvmField val callback: Function1<Any?, Any?>)

/** A flag holder: flag is reset to false. */
class FlagHolder(@JvmField val flag: MutableState<Any?>)

/** A list position: item index and offset. */
data class ListPosition(val index: Int, val offset: Int)

/** Loads an entry by name. */
fun interface EntryLoader {
    suspend fun load(name: String?)

    companion object {
        @JvmStatic
        fun loadEntry(owner: EntryLoader, name: String?, completion: Continuation<Any?>): Any? = callSuspend(completion) { owner.load(name) }
    }
}

/** A hash step of the notification's content: (a + s.hashCode()) * b. */
object ContentHash {
    /**
     * Int arithmetic wraps on overflow without an error. With a = 1, b = 31 and s = "a" (hashCode
     * 97), the result is (1 + 97) * 31 = 3038.
     */
    @JvmStatic
    fun combine(a: Int, b: Int, s: String): Int = (a + s.hashCode()) * b
}

// Variant 5: the download progress notification.

data class DownloadProgress(val percent: Int, val titleRes: Int)

/** Posts the download notification: lastKey is the key of the posted content, 0 when none is. */
class DownloadNotifier(@JvmField val context: Context) {
    @JvmField var lastKey = 0
    @JvmField val manager = NotificationManagerCompat(context)

    /** Opens the app. */
    val openIntent: Lazy<PendingIntent> = lazy {
        // When the package manager has no launch intent for this package, a bare ACTION_MAIN
        // intent limited to the package is used instead.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)
        // Built only on the first read of openIntent, and then reused.
        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    /** Asks the app to cancel the download. */
    val cancelIntent: Lazy<PendingIntent> = lazy {
        // setPackage limits the broadcast to receivers inside this app.
        PendingIntent.getBroadcast(context, 1, Intent(ACTION_CANCEL_DOWNLOAD).setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Reads the system setting on every call, so a change the user makes in settings shows on the
     * next check.
     */
    fun canNotify(): Boolean = manager.mNotificationManager.areNotificationsEnabled()

    companion object {
        const val ACTION_CANCEL_DOWNLOAD = "com.example.research.CANCEL_DOWNLOAD"
    }
}

class DownloadProgressObserver(@JvmField val notifier: DownloadNotifier, @JvmField val silenced: Boolean = false)
