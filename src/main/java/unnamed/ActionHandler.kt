@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.app.Notification
import android.content.Context
import android.view.inputmethod.CursorAnchorInfo
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.SendChannel

import com.example.research.R
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.internal.NULL
import kotlinx.coroutines.flow.internal.AbortFlowException

/**
 * Dispatches by variant. The ChannelSender constructor fixes variant 2.
 */
class Action(
    @JvmField val target: Any?,
    @JvmField val variant: Byte
) : StreamCollector {

    constructor(target: ChannelSender) : this(target, 2.toByte())

    fun handleFlow(input: Any?, ex1: Continuation<Any?>?): Any? {
        val g = target as StagedCollector
        // A continuation is reused only when its sign bit marks a resumption of this call, and the
        // bit is cleared first. Otherwise a new continuation wraps ex1.
        val nn1 = if (ex1 is HandleFlowContinuation && (ex1.label and Int.MIN_VALUE) != 0) {
            ex1.label -= Int.MIN_VALUE
            ex1
        } else {
            HandleFlowContinuation(this, ex1)
        }
        var i = input
        val j = nn1.result
        val l = nn1.label
        val wx1 = COROUTINE_SUSPENDED
        if (l != 0) {
            if (l != 1) {
                if (l == 2) {
                    ResultChecks.throwOnFailure(j)
                    return Unit
                }
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            i = nn1.input
            ResultChecks.throwOnFailure(j)
        } else {
            ResultChecks.throwOnFailure(j)
            val g1 = g.firstStage as StreamCollector
            // input is kept on the continuation because the second call still needs it after g1.o
            // resumes. It is cleared before that call.
            nn1.input = i
            nn1.label = 1
            if (g1.emit(i, nn1) === wx1) {
                return wx1
            }
        }
        val f = g.secondStage as Function2<Any?, Any?, Any?>
        nn1.input = null
        nn1.label = 2
        if (f.invoke(i, nn1) === wx1) {
            return wx1
        }
        return Unit
    }

    fun handleEvent(xm: Any?, ex1: Continuation<Any?>?): Any? {
        val rn = if (ex1 is HandleEventContinuation && (ex1.label and Int.MIN_VALUE) != 0) {
            ex1.label -= Int.MIN_VALUE
            ex1
        } else {
            HandleEventContinuation(this, ex1)
        }
        val i = rn.result
        val k = rn.label
        if (k != 0) {
            if (k != 1) {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            try {
                ResultChecks.throwOnFailure(i)
            } catch (e: ClosedSendChannelException) {
                // this failure type is deliberately swallowed
            }
        } else {
            ResultChecks.throwOnFailure(i)
            val o: Any?
            try {
                val g = target as EventRelay
                rn.label = 1
                o = g.channel.send(rn, xm)
            } catch (e: ClosedSendChannelException) {
                return Unit
            }
            val wx1 = COROUTINE_SUSPENDED
            if (o === wx1) {
                return wx1
            }
        }
        return Unit
    }

    fun fetchByName(s: String?, ex1: Continuation<Any?>?): Any? {
        val hb = if (ex1 is FetchByNameContinuation && (ex1.label and Int.MIN_VALUE) != 0) {
            ex1.label -= Int.MIN_VALUE
            ex1
        } else {
            FetchByNameContinuation(this, ex1)
        }
        val i = hb.result
        val k = hb.label
        if (k != 0) {
            if (k != 1) {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            ResultChecks.throwOnFailure(i)
        } else {
            ResultChecks.throwOnFailure(i)
            val g = target as EntryLoader
            hb.label = 1
            val o = EntryLoader.loadEntry(g, s, hb)
            val wx1 = COROUTINE_SUSPENDED
            if (o === wx1) {
                return wx1
            }
        }
        return Unit
    }

    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = dispatch(value, completion)

    // Each variant handles the values of a different flow; the ones that never suspend are also run
    // without a continuation.
    fun dispatch(f: Any?, ex1: Continuation<Any?>?): Any? {
        val f1 = variant
        var o: Any? = null
        when (f1.toInt()) {
            0 -> {
                (target as CacheOwner).invalidate()
                return Unit
            }
            1 -> return handleFlow(f, ex1)
            2 -> {
                val o1 = (target as ChannelSender).send(ex1, f)
                // Any result other than COROUTINE_SUSPENDED is reported as Unit.
                return if (o1 !== COROUTINE_SUSPENDED) Unit else o1
            }
            3 -> {
                val info = f as CursorAnchorInfo?
                val c1 = (target as CursorAnchorInfoController).composeImm
                c1.inputMethodManager().updateCursorAnchorInfo(c1.view, info)
                return Unit
            }
            4 -> {
                var a: Any? = Unit
                val g = target as Panel
                // setShown(true, ...) is called only when g.state.read() is not a PanelHidden.
                if (g.state.read() !is PanelHidden) {
                    val o1 = g.setShown(true, ex1)
                    if (o1 === COROUTINE_SUSPENDED) {
                        a = o1
                    }
                }
                return a
            }
            5 -> {
                val q = f as DownloadProgress?
                val c1 = (target as DownloadProgressObserver).silenced
                // A null progress cancels notification 1 and resets lastKey, but only if something
                // was posted. silenced skips every update.
                if (q == null) {
                    if (!c1) {
                        val b = (target as DownloadProgressObserver).notifier
                        if (b.lastKey != 0) {
                            b.lastKey = 0
                            b.manager.mNotificationManager.cancel(null, 1)
                        }
                    }
                } else if (!c1) {
                    val b = (target as DownloadProgressObserver).notifier
                    val b1 = q.percent
                    val c2 = q.titleRes
                    val a: Context = b.context
                    val string = a.getString(c2)
                    val s = "$b1%"
                    if (b.canNotify()) {
                        // The percent is clamped to 0..100, so 150 is shown as 100 in the progress
                        // bar.
                        val s1 = b1.coerceIn(0, 100)
                        val c4 = ContentHash.combine(s1 * 31, 31, string)
                        // lastKey 0 marks that nothing is posted, so a computed key of 0 is bumped
                        // to 1.
                        var i = s.hashCode() + c4
                        if (i == 0) {
                            i = 1
                        }
                        // Repost only when the content changed, and always at the start and the end
                        if (i != b.lastKey || s1 == 0 || s1 == 100) {
                            b.lastKey = i
                            val ai = NotificationCompat.Builder(a)
                            ai.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(string)
                            ai.mContentText = NotificationCompat.Builder.limitCharSequenceLength(s)
                            ai.mNotification.icon = android.R.drawable.stat_sys_download
                            ai.mProgressMax = 100
                            ai.mProgress = s1
                            ai.mProgressIndeterminate = false
                            ai.setFlag(Notification.FLAG_ONGOING_EVENT, true)
                            ai.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true)
                            ai.mContentIntent = b.openIntent.value
                            ai.setFlag(Notification.FLAG_AUTO_CANCEL, false)
                            val string1 = a.getString(R.string.button_cancel_download)
                            val value = b.cancelIntent.value
                            ai.mActions.add(NotificationCompat.Action(string1, value))
                            val notification: Notification = ai.build()
                            try {
                                b.manager.notify(1, notification)
                            } catch (e: SecurityException) {
                                // posting is not permitted; the update is skipped
                            }
                        }
                    }
                }
                return Unit
            }
            6 -> {
                val li = if (ex1 is EmitContinuation && (ex1.label and Int.MIN_VALUE) != 0) {
                    ex1.label -= Int.MIN_VALUE
                    ex1
                } else {
                    EmitContinuation(this, ex1)
                }
                val i = li.result
                val wx1 = COROUTINE_SUSPENDED
                val k = li.label
                if (k != 0) {
                    if (k != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return o
                    }
                    ResultChecks.throwOnFailure(i)
                } else {
                    ResultChecks.throwOnFailure(i)
                    val g = target as Producer
                    // A null value is replaced with NULL before it is emitted.
                    val o1 = f ?: NULL
                    li.label = 1
                    if (g.channel.send(li, o1) === wx1) {
                        return wx1
                    }
                }
                o = Unit
                return o
            }
            7 -> {
                (target as Ref.ObjectRef<Any?>).element = f
                // This variant stores f and then always throws, so it never returns.
                throw AbortFlowException(this)
            }
            8 -> {
                (target as LoadBlock).state.value = f
                return Unit
            }
            9 -> {
                val s = f as String?
                val g: State<Any?> = target as MutableState<Any?>
                (g.value as Function1<Any?, Any?>).invoke(s)
                return Unit
            }
            10 -> {
                val floatValue = (f as Number).toFloat()
                (target as FloatCallbackHolder).callback.invoke(floatValue)
                return Unit
            }
            11 -> return handleEvent(f, ex1)
            12 -> {
                val tv = f as Unit?
                (target as SendChannel<Any?>).trySend(tv)
                return Unit
            }
            13 -> {
                val so = f as Pair<*, *>
                // Both values are truncated to Int, so 2.7 becomes 2.
                val intValue = (so.first as Number).toInt()
                val intValue1 = (so.second as Number).toInt()
                (target as Function1<Any?, Any?>).invoke(ListPosition(intValue, intValue1))
                return Unit
            }
            14 -> return fetchByName(f as String?, ex1)
            else -> {
                (target as FlagHolder).flag.value = false
                return Unit
            }
        }
    }
}
