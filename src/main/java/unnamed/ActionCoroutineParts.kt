/*
 * Helpers behind the coroutine cases of the list, text and session screens: packed-value math,
 * forwarding of drags and scrolls, a collector of scroll positions, deletion of a document on the
 * IO dispatcher, and suspend lambdas written as explicit Function2 classes that take their
 * continuation by hand. ParallelBlock picks its behaviour by kind. Kind 4 runs a tap-and-press
 * gesture loop through ComposeUtils and GestureBlock, which sets the tracker's pressed flag,
 * launches onPress and calls onTap on release. Other kinds run a session as a child job tied to a
 * parent job.
 */
package unnamed

import android.net.Uri
import androidx.compose.foundation.gestures.DragScope
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.util.unpackFloat1
import androidx.compose.ui.util.unpackFloat2
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** kotlin.Result's failure box. */
class ResultFailure(val exception: Throwable)

/** A copy of a session config. */
object ConfigSnapshot {
    /** A copy of a config as it is now: collections are copied, other values kept. */
    fun capture(config: Any?): Any? = when (config) {
        is Map<*, *> -> config.toMap()
        is Collection<*> -> config.toList()
        else -> config
    }
}

/** Packed Velocity (x in the high, y in the low 32 bits, as Float bits). */
object VelocityMath {
    fun scale(velocity: Long, factor: Float): Long = OffsetMath.times(velocity, factor)
    fun getX(velocity: Long): Float = unpackFloat1(velocity)
    fun getY(velocity: Long): Float = unpackFloat2(velocity)
}

/** Forwards each drag delta to the drag scope along the orientation: `dragBy(delta.toFloat(orientation))`. */
class DragDeltaForwarder(val scope: DragScope?, val node: DraggableNode?, val orientation: Orientation?) :
    Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // The delta is a packed offset; any event other than DragDelta makes the cast throw.
        val delta = (p1 as DragEvent.DragDelta).delta
        // Vertical takes the y part of the delta; any other orientation, including null, takes x.
        scope!!.dragBy(if (orientation == Orientation.Vertical) Offset(delta).y else Offset(delta).x)
        return Unit
    }
}

/**
 * LazyListState, scrolled with the continuation by hand. Its suspend scrollToItem waits for the
 * list's first layout, which only a Compose UI host makes: requestScrollToItem moves the position
 * at once and the next layout (if any) shows it.
 */
class ListScrollState(val state: LazyListState) {
    /**
     * Returns without suspending, so the new index and offset are already in place for the next
     * layout.
     */
    fun scrollToItem(index: Int, offset: Int, completion: Continuation<*>): Any? = state.requestScrollToItem(index, offset)
}

/** The lambda reading the list's position: (first visible index, its scroll offset). */
class ScrollStateReader(val scrollState: ListScrollState?, val caseIndex: Int = 0) : Function0<Any?> {
    /**
     * Reading both properties through the state makes snapshotFlow emit again when either one
     * changes; (3, 40) means item 3 is the first visible one, scrolled 40 px into it.
     */
    override fun invoke(): Any? = scrollState!!.state.let { it.firstVisibleItemIndex to it.firstVisibleItemScrollOffset }
}

/**
 * Tracks the list's scroll position: the first position seen (the one the list opened at) only
 * sets [flag]; each later one is kept in [index] and [offset], and [moved] becomes true.
 */
class ScrollPositionCollector(
    val flag: Ref.BooleanRef, val scrollState: ListScrollState?, val index: MutableIntState?, val offset: MutableIntState?,
    val moved: MutableState<Any?>?,
) : StreamCollector {
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? {
        val position = value as Pair<*, *>
        // For the positions (0,0), (2,15) and (2,30): the first only sets flag, the second sets
        // index 2 and offset 15, and the third sets offset 30. moved is true from the second
        // position on.
        if (!flag.element) {
            flag.element = true
            return Unit
        }
        // The states are written only after the first value, so the position the list opened at
        // never counts as a move.
        index!!.intValue = position.first as Int
        offset!!.intValue = position.second as Int
        moved!!.value = true
        return Unit
    }
}

/** The list screen's layout state; its snapshot's data is ReadyData once the list has loaded. */
class ListLayoutState {
    /**
     * Backed by mutableStateOf, so composables that read data recompose when it becomes ReadyData.
     */
    var data: Any? by androidx.compose.runtime.mutableStateOf<Any?>(null)
    /**
     * Gives the state itself, so the snapshot and the state are the same object.
     */
    fun getSnapshot(): ListLayoutState = this
}

class ReadyData(val items: List<Any?>)

/** A document tree (SAF) by its Uri, read through DocumentFile. */
class DocumentStore {
    /**
     * Gives null unless fromTreeUri finds a document and that document is a directory.
     */
    fun findDocument(uri: Uri?): DocumentFile? = DocumentFile.fromTreeUri(uri)?.takeIf { it.isDirectory() }

    /**
     * The delete call runs on Dispatchers.IO, which keeps the provider call off the main thread,
     * and the result is the Boolean that delete returns.
     */
    companion object {
        /** Deletes entry (named name) off the main thread: true when it is gone. */
        @JvmStatic
        fun deleteEntry(store: DocumentStore, entry: DocumentFile, name: String, completion: Continuation<*>): Any? =
            callSuspend(completion) { withContext(Dispatchers.IO) { entry.delete() } }
    }
}

/** A MutableSharedFlow, also as a collector (emit with the continuation by hand). */
class SharedValueFlow(val shared: MutableSharedFlow<Any?>) : StreamCollector {
    /**
     * Drops the replayed values, so new collectors only see later emissions.
     */
    fun resetReplayCache() = shared.resetReplayCache()
    /**
     * tryEmit never suspends; it gives false when the value cannot be buffered without suspending.
     */
    fun tryEmit(value: Any?): Boolean = shared.tryEmit(value)
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = callSuspend(completion) { shared.emit(value) }
}

/** A text range, packed start (high 32 bits) and end (low 32 bits). */
data class PackedRange(val packed: Long) {
    companion object {
        /**
         * Compares the Int halves: 0x0000000500000005 is collapsed, while 0x0000000300000007 (3 to
         * 7) is not.
         */
        @JvmStatic
        fun isCollapsed(packed: Long): Boolean = (packed shr 32).toInt() == packed.toInt()
    }
}

object TextLayoutUtils {
    /**
     * Gives the bidi run direction at offset in the laid-out text.
     */
    fun directionAt(layout: TextLayoutResult, offset: Int) = layout.getBidiRunDirection(offset)
}

// Sessions: a runner's work run on its context while the owner lists the session.
class SessionRunner(val config: Any?, val context: CoroutineContext, val work: suspend (Any?) -> Unit)

class SessionOwner {
    private val sessions = mutableListOf<Any?>()
    /**
     * Gives the live list and not a copy, so callers add and remove sessions in place.
     */
    fun getSessions(): MutableCollection<Any?> = sessions
}

class SessionHandle

class SessionInfo {
    var snapshot: Any? = null
}

/** Runs the runner's work with its config. */
class SessionBlock(val runner: SessionRunner, completion: Continuation<Any?>?) : Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? = callSuspend(p2) { runner.work(runner.config) }
}

/**
 * Merged suspend lambda. Kind 4: detectTapAndPress on the pointer scope with onPress and onTap.
 * Kind 2: runs the session block as a child that is cancelled when parentJob ends.
 */
class ParallelBlock private constructor(
    val first: Any?, val second: Any?, val third: Any?, val fourth: Any?, val kind: Int, unused: Unit,
) : Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * The gesture form fills the slots with the pointers, onPress, onTap and the tracker, in that
     * order, and is used with kind 4.
     */
    constructor(pointers: PointerInputScope?, onPress: StateWatcher, onTap: ControllerBlock, tracker: PressGestureScopeImpl,
        completion: Continuation<Any?>?, kind: Int) : this(pointers, onPress, onTap, tracker, kind, Unit)
    /**
     * The session form leaves the fourth slot null.
     */
    constructor(runner: SessionRunner, block: SessionBlock, parentJob: Job, completion: Continuation<Any?>?, kind: Int) :
        this(runner, block, parentJob, null, kind, Unit)

    /**
     * Any kind other than 4 takes the session path, so the casts of the slots hold only when the
     * kind matches the constructor used.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? = when (kind) {
        // The gesture block launches onPress in p1, the scope that this lambda runs in.
        4 -> ComposeUtils.detectGestures(first as PointerInputScope, GestureBlock(p1, fourth as PressGestureScopeImpl, second as StateWatcher, third as ControllerBlock, null), p2)
        else -> callSuspend(p2) {
            coroutineScope {
                // The child turns SessionBlock into a coroutine by calling it with the child's own
                // continuation.
                val child = launch { suspendCoroutineUninterceptedOrReturn<Any?> { (second as SessionBlock).invoke(this, it) } }
                // If parentJob ends first, the handler cancels the child, and a parentJob that has
                // already ended runs the handler at once. The handler is disposed after the child
                // finishes, so a parent that ends later does nothing.
                val link = (third as Job).invokeOnCompletion { child.cancel() }
                child.join()
                link.dispose()
            }
        }
    }
}

/** A text field's onTap: its press and release go to the source, the tap to the controller, then the node's callback runs. */
class ControllerBlock(val source: MutableInteractionSource?, val controller: TextInputController, val callback: NodeCallback, val kind: Int) :
    Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // Press and Release are sent together because the tap has already happened; with a null
        // source, neither is sent.
        PressInteraction.Press(p1 as Offset).let { source?.tryEmit(it); source?.tryEmit(PressInteraction.Release(it)) }
        // The controller records where the tap landed before the callback runs.
        controller.tappedAt = p1
        callback.invoke()
        return Unit
    }
}

object ComposeUtils {
    /**
     * bounds must not be null, and its four edges are copied over unchanged.
     */
    fun toAndroidRect(bounds: IntRect?): android.graphics.Rect =
        android.graphics.Rect(bounds!!.left, bounds.top, bounds.right, bounds.bottom)

    /** awaitEachGesture: runs the gesture block for each gesture, until cancelled. */
    fun detectGestures(pointers: PointerInputScope, gesture: GestureBlock, completion: Continuation<*>): Any? = callSuspend(completion) {
        // The cast holds because at runtime a suspend function type with a receiver is a Function2
        // of the receiver and the continuation, which GestureBlock implements.
        @Suppress("UNCHECKED_CAST")
        pointers.awaitEachGesture(gesture as suspend AwaitPointerEventScope.() -> Unit)
    }
}

/**
 * detectTapAndPress's gesture: at the first press it launches onPress(tracker, position) in scope;
 * at the release it calls onTap(position).
 */
class GestureBlock(
    val scope: CoroutineScope?, val tracker: PressGestureScopeImpl, val onPress: Function3<Any?, Any?, Any?, Any?>?, val onTap: Function1<Any?, Any?>?,
    completion: Continuation<Any?>?,
) : Function2<AwaitPointerEventScope, Continuation<Any?>, Any?> {
    override fun invoke(p1: AwaitPointerEventScope, p2: Continuation<Any?>): Any? {
        // In each gesture, tracker.pressed is true from the first down until the pointer is lifted
        // or the gesture is cancelled. onTap runs only on a lift, because a cancel makes up null.
        val body: suspend AwaitPointerEventScope.() -> Unit = {
            val down = awaitFirstDown().position
            tracker.pressed = true
            if (onPress != null) scope!!.launch { suspendCoroutineUninterceptedOrReturn<Any?> { onPress.invoke(tracker, down, it) } }
            val up = waitForUpOrCancellation()
            tracker.pressed = false
            if (up != null) onTap?.invoke(up.position)
        }
        // Starts the body directly on the given continuation, so it either finishes at once or
        // returns the suspended marker.
        return body.startCoroutineUninterceptedOrReturn(p1, p2)
    }
}

/** The node's lambda #11: asks for focus. */
class NodeCallback(val node: PlatformTextInputModifierNode, val kind: Int) : Function0<Any?> {
    override fun invoke(): Any? = node.requestFocus()
}
