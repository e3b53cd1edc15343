/*
 * Routes each value emitted into an Action to one of fifteen numbered handlers or a default,
 * chosen by the variant byte, and casts target to the type that handler needs. Values enter
 * through emit, which forwards to dispatch. Variants 1, 11 and 14 go through handleFlow,
 * handleEvent and fetchByName. These keep their progress on their own continuation objects, whose
 * label records the step to resume at, and variant 6 does the same inline. The other variants act
 * on target at once, for example invalidating a cache, updating cursor anchors, setting state or
 * posting a download notification. They return Unit unless a call they make suspends.
 */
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

    /**
     * This is the only secondary constructor. Every other variant goes through the primary
     * constructor, and its byte must match the type that dispatch casts target to, or the first
     * value fails with a ClassCastException.
     */
    constructor(target: ChannelSender) : this(target, 2.toByte())

    /**
     * Variant 1 runs two stages. First, target's firstStage.emit receives the value, then
     * secondStage is invoked with the same value. Label 0 starts the work. Label 1 resumes after
     * firstStage and goes on to secondStage. Label 2 resumes after secondStage and only returns
     * Unit.
     */
    fun handleFlow(input: Any?, completion: Continuation<Any?>?): Any? {
        val collector = target as StagedCollector
        // A continuation is reused only when its sign bit marks a resumption of this call, and the
        // bit is cleared first. Otherwise a new continuation wraps completion.
        val continuation = if (completion is HandleFlowContinuation && (completion.label and Int.MIN_VALUE) != 0) {
            completion.label -= Int.MIN_VALUE
            completion
        } else {
            HandleFlowContinuation(this, completion)
        }
        var value = input
        val result = continuation.result
        val label = continuation.label
        val suspended = COROUTINE_SUSPENDED
        if (label != 0) {
            if (label != 1) {
                if (label == 2) {
                    // A failure reported by the suspended secondStage is rethrown here instead of
                    // being turned into Unit.
                    ResultChecks.throwOnFailure(result)
                    return Unit
                }
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            // On resumption the value is taken from the continuation, not from the input argument
            // of this call.
            value = continuation.input
            ResultChecks.throwOnFailure(result)
        } else {
            ResultChecks.throwOnFailure(result)
            val firstStage = collector.firstStage as StreamCollector
            // input is kept on the continuation because the second call still needs it after
            // firstStage.emit resumes. It is cleared before that call.
            continuation.input = value
            // The label is set before the call so that a resume after suspension enters the label
            // 1 branch.
            continuation.label = 1
            if (firstStage.emit(value, continuation) === suspended) {
                return suspended
            }
        }
        val secondStage = collector.secondStage as Function2<Any?, Any?, Any?>
        continuation.input = null
        // The label is set before invoking secondStage so that a resume after suspension enters
        // the label 2 branch and finishes.
        continuation.label = 2
        if (secondStage.invoke(value, continuation) === suspended) {
            return suspended
        }
        return Unit
    }

    /**
     * Variant 11 sends value on target's relay channel. A ClosedSendChannelException ends the call
     * with Unit, whether send throws it at once or it arrives on resumption. Any other failure
     * propagates. Continuations are reused by the same rule as in handleFlow.
     */
    fun handleEvent(value: Any?, completion: Continuation<Any?>?): Any? {
        val continuation = if (completion is HandleEventContinuation && (completion.label and Int.MIN_VALUE) != 0) {
            completion.label -= Int.MIN_VALUE
            completion
        } else {
            HandleEventContinuation(this, completion)
        }
        val result = continuation.result
        val label = continuation.label
        if (label != 0) {
            if (label != 1) {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            try {
                ResultChecks.throwOnFailure(result)
            } catch (e: ClosedSendChannelException) {
                // this failure type is deliberately swallowed
            }
        } else {
            ResultChecks.throwOnFailure(result)
            val sendResult: Any?
            try {
                val relay = target as EventRelay
                // The label is set to 1 before send so that a resumption goes to the branch that
                // checks the send's outcome.
                continuation.label = 1
                sendResult = relay.channel.send(continuation, value)
            } catch (e: ClosedSendChannelException) {
                return Unit
            }
            val suspended = COROUTINE_SUSPENDED
            if (sendResult === suspended) {
                return suspended
            }
        }
        return Unit
    }

    /**
     * Variant 14 asks EntryLoader.loadEntry for name on target and does not use what it loads. The
     * method returns COROUTINE_SUSPENDED while loading is pending and Unit once it finishes, or
     * rethrows its failure.
     */
    fun fetchByName(name: String?, completion: Continuation<Any?>?): Any? {
        val continuation = if (completion is FetchByNameContinuation && (completion.label and Int.MIN_VALUE) != 0) {
            completion.label -= Int.MIN_VALUE
            completion
        } else {
            FetchByNameContinuation(this, completion)
        }
        val result = continuation.result
        val label = continuation.label
        if (label != 0) {
            if (label != 1) {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            ResultChecks.throwOnFailure(result)
        } else {
            ResultChecks.throwOnFailure(result)
            val loader = target as EntryLoader
            continuation.label = 1
            val loaded = EntryLoader.loadEntry(loader, name, continuation)
            val suspended = COROUTINE_SUSPENDED
            if (loaded === suspended) {
                return suspended
            }
        }
        return Unit
    }

    /**
     * Through the StreamCollector contract every emitted value takes the variant branch fixed at
     * construction.
     */
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = dispatch(value, completion)

    // Each variant handles the values of a different flow; the ones that never suspend are also run
    // without a continuation.
    fun dispatch(value: Any?, completion: Continuation<Any?>?): Any? {
        var returnValue: Any? = null
        // Any variant outside 0 to 14 falls to the else branch, which clears target's flag.
        when (variant.toInt()) {
            0 -> {
                (target as CacheOwner).invalidate()
                return Unit
            }
            1 -> return handleFlow(value, completion)
            2 -> {
                val sendResult = (target as ChannelSender).send(completion, value)
                // Any result other than COROUTINE_SUSPENDED is reported as Unit.
                return if (sendResult !== COROUTINE_SUSPENDED) Unit else sendResult
            }
            3 -> {
                val info = value as CursorAnchorInfo?
                val composeImm = (target as CursorAnchorInfoController).composeImm
                // A null info is passed unchanged to the input method manager for the view.
                composeImm.inputMethodManager().updateCursorAnchorInfo(composeImm.view, info)
                return Unit
            }
            4 -> {
                var result: Any? = Unit
                val panel = target as Panel
                // setShown(true, ...) is called only when panel.state.read() is not a PanelHidden.
                if (panel.state.read() !is PanelHidden) {
                    // The branch returns COROUTINE_SUSPENDED if setShown suspends and Unit
                    // otherwise. A PanelHidden state returns Unit without calling setShown.
                    val shown = panel.setShown(true, completion)
                    if (shown === COROUTINE_SUSPENDED) {
                        result = shown
                    }
                }
                return result
            }
            5 -> {
                // Variant 5 handles download progress. A null progress cancels the notification
                // and a non-null one posts or updates it. Both are skipped while the observer is
                // silenced.
                val progress = value as DownloadProgress?
                val silenced = (target as DownloadProgressObserver).silenced
                if (progress == null) {
                    if (!silenced) {
                        val notifier = (target as DownloadProgressObserver).notifier
                        // A lastKey of 0 marks that no notification is posted. So cancel runs once
                        // per clearing, and resetting to 0 lets the next progress value post
                        // again.
                        if (notifier.lastKey != 0) {
                            notifier.lastKey = 0
                            notifier.manager.mNotificationManager.cancel(null, 1)
                        }
                    }
                } else if (!silenced) {
                    val notifier = (target as DownloadProgressObserver).notifier
                    val percent = progress.percent
                    val titleRes = progress.titleRes
                    val context: Context = notifier.context
                    val title = context.getString(titleRes)
                    val percentText = "$percent%"
                    if (notifier.canNotify()) {
                        // The bar is clamped to 0..100, so 130 becomes 100 and -4 becomes 0.
                        // percentText still shows the raw number, such as 130%.
                        val shownPercent = percent.coerceIn(0, 100)
                        val contentHash = ContentHash.combine(shownPercent * 31, 31, title)
                        // The key mixes the clamped percent, the title and the shown text. It is
                        // compared with lastKey to detect a content change.
                        var key = percentText.hashCode() + contentHash
                        // 0 is reserved for the cleared state checked above, so a computed key of
                        // 0 is moved to 1.
                        if (key == 0) {
                            key = 1
                        }
                        // Repost only when the content changed, and always at the start and the end
                        if (key != notifier.lastKey || shownPercent == 0 || shownPercent == 100) {
                            notifier.lastKey = key
                            val builder = NotificationCompat.Builder(context)
                            builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title)
                            builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(percentText)
                            builder.mNotification.icon = android.R.drawable.stat_sys_download
                            builder.mProgressMax = 100
                            builder.mProgress = shownPercent
                            builder.mProgressIndeterminate = false
                            // The ongoing and alert-once flags keep the notification pinned and
                            // quiet across repeated updates. Auto-cancel is off, so tapping it
                            // does not remove it.
                            builder.setFlag(Notification.FLAG_ONGOING_EVENT, true)
                            builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true)
                            builder.mContentIntent = notifier.openIntent.value
                            builder.setFlag(Notification.FLAG_AUTO_CANCEL, false)
                            val cancelText = context.getString(R.string.button_cancel_download)
                            val cancelIntent = notifier.cancelIntent.value
                            // The cancel button sends notifier's cancelIntent, and the content tap
                            // sends its openIntent.
                            builder.mActions.add(NotificationCompat.Action(cancelText, cancelIntent))
                            val notification: Notification = builder.build()
                            try {
                                notifier.manager.notify(1, notification)
                            } catch (e: SecurityException) {
                                // posting is not permitted; the update is skipped
                            }
                        }
                    }
                }
                return Unit
            }
            6 -> {
                // Variant 6 sends the value to target's producer channel with the same resumable
                // continuation pattern as handleFlow. Label 1 means the send has completed.
                val continuation = if (completion is EmitContinuation && (completion.label and Int.MIN_VALUE) != 0) {
                    completion.label -= Int.MIN_VALUE
                    completion
                } else {
                    EmitContinuation(this, completion)
                }
                val result = continuation.result
                val suspended = COROUTINE_SUSPENDED
                val label = continuation.label
                if (label != 0) {
                    if (label != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                        return returnValue
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    val producer = target as Producer
                    // A null value is replaced with NULL before it is emitted.
                    val element = value ?: NULL
                    // The label is set before send so that a resumption skips straight to
                    // returning Unit.
                    continuation.label = 1
                    if (producer.channel.send(continuation, element) === suspended) {
                        return suspended
                    }
                }
                returnValue = Unit
                return returnValue
            }
            // The value is written into the ObjectRef before the throw, so it is already in place
            // when the exception unwinds the collection.
            7 -> {
                (target as Ref.ObjectRef<Any?>).element = value
                // This variant stores value and then always throws, so it never returns.
                throw AbortFlowException(this)
            }
            8 -> {
                (target as LoadBlock).state.value = value
                return Unit
            }
            9 -> {
                // Variant 9 expects target's state to hold a one-argument function. The function
                // held at the moment of the call receives the text, null included.
                val text = value as String?
                val state: State<Any?> = target as MutableState<Any?>
                (state.value as Function1<Any?, Any?>).invoke(text)
                return Unit
            }
            10 -> {
                // Any Number is accepted and narrowed to Float before the callback. For example,
                // an Int 3 arrives as 3.0f.
                val floatValue = (value as Number).toFloat()
                (target as FloatCallbackHolder).callback.invoke(floatValue)
                return Unit
            }
            11 -> return handleEvent(value, completion)
            12 -> {
                // The trySend result is not checked, so a full or closed channel neither suspends
                // nor throws here.
                val unit = value as Unit?
                (target as SendChannel<Any?>).trySend(unit)
                return Unit
            }
            13 -> {
                // The branch expects a Pair of Numbers read as index, then offset. For example,
                // Pair(4, 120) invokes target with ListPosition(4, 120).
                val pair = value as Pair<*, *>
                val index = (pair.first as Number).toInt()
                val offset = (pair.second as Number).toInt()
                (target as Function1<Any?, Any?>).invoke(ListPosition(index, offset))
                return Unit
            }
            // A non-String value fails the cast before fetchByName runs.
            14 -> return fetchByName(value as String?, completion)
            else -> {
                (target as FlagHolder).flag.value = false
                return Unit
            }
        }
    }
}
