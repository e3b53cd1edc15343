/*
 * Small holders and collectors that the coroutine cases act on: snapshot readers, collectors that
 * send values to callbacks or state, interaction counters, animation and job helpers, and the
 * store of dictionary files. Members that take a Continuation run their suspend work through
 * callSuspend with that continuation and return what it gives. The collectors' emit methods finish
 * at once and return Unit.
 */
package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// The objects that ActionCoroutine2's cases act on.

/** A UI-state transform; variant 25 clears the state. */
class StateAction(val variant: Byte) : (Any?) -> Any? {
    /**
     * Every variant returns null, so any state it transforms is cleared.
     */
    override fun invoke(state: Any?): Any? = null
}

/** Case 1: a snapshot state whose later changes go to onChange. */
class SnapshotSource(val state: State<Any?>, val onChange: (Any?) -> Unit)

/** snapshotFlow's read block: the model's state value. */
class SnapshotReader(val model: SnapshotSource, val variant: Byte) : () -> Any? {
    /**
     * Because the read goes through State.value, snapshotFlow records it and runs this block again
     * when the state changes.
     */
    override fun invoke(): Any? = model.state.value
}

/** Variant 3 hands a value to SnapshotSource.onChange; variant 5 puts it in StateRelay.state. */
class ValueHandler(val target: Any, val variant: Byte) : StreamCollector {
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? {
        // Any variant other than 3 casts target to StateRelay, so the target must match the
        // variant or the cast throws ClassCastException.
        if (variant.toInt() == 3) (target as SnapshotSource).onChange(value) else (target as StateRelay).state.value = value
        return Unit
    }
}

/** The FlowCollector that hands each value to its handler. */
class HandlerCollector(val handler: ValueHandler, val variant: Byte) : StreamCollector {
    /**
     * Passes the same continuation on, so it suspends exactly when the handler does.
     */
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = handler.emit(value, completion)
}

/** Cases 2 and 18: a suspend task, run with the continuation passed by hand. */
class Loader(val task: SuspendAction) {
    fun load(completion: Continuation<Any?>): Any? = callSuspend(completion) { task.execute() }
}

/**
 * Works the same way as Loader: it runs the task under the caller's continuation.
 */
class CacheModel(val task: SuspendAction) {
    fun execute(completion: Continuation<Any?>): Any? = callSuspend(completion) { task.execute() }
}


/** Cases 3, 16 and 17: the interactions of a node's Sink, which never complete. */
val Sink.interactions: Flow<Any?> get() = source.interactions

class PanelModel(val holder: Sink) {
    /**
     * PanelObserver rewrites these three flags after every interaction.
     */
    var pressed = false
    var hovered = false
    var focused = false
}

class QueueModel(val holder: Sink) {
    var press: Any? = null
}

class GridModel(val holder: Sink) {
    var pressed = false
}

/** Counts presses, hovers and focuses, and shows each as on while its count is above 0. */
class PanelObserver(
    val presses: Ref.IntRef,
    val hovers: Ref.IntRef,
    val focuses: Ref.IntRef,
    val panel: PanelModel,
    val variant: Byte,
) : StreamCollector {
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? {
        // Interaction types not listed change no count, but the three flags below are still
        // refreshed.
        when (value) {
            is PressInteraction.Press -> presses.element++
            is PressInteraction.Release, is PressInteraction.Cancel -> presses.element--
            is HoverInteraction.Enter -> hovers.element++
            is HoverInteraction.Exit -> hovers.element--
            is FocusInteraction.Focus -> focuses.element++
            is FocusInteraction.Unfocus -> focuses.element--
        }
        // Counts rather than single flags keep overlapping presses right: two Press events and
        // then one Release leave presses at 1, so pressed stays true until the second Release.
        panel.pressed = presses.element > 0
        panel.hovered = hovers.element > 0
        panel.focused = focuses.element > 0
        return Unit
    }
}

/** Case 4: relays each value of source into state. */
class StateRelay(val source: Stream, val state: MutableState<Any?>)

/** Case 5: a MutableSharedFlow as the FlowCollector that the signal is emitted to. */
class ValueSink(val flow: MutableSharedFlow<Any?>) : StreamCollector {
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = callSuspend(completion) { flow.emit(value) }
}

object Signals {
    @JvmField
    val DEFAULT: Any = Unit
}

/** Case 6: a kotlinx Job, cancelled and joined. */

object Jobs {
    /**
     * A null cause cancels with a default CancellationException.
     */
    @JvmStatic
    fun cancelAndJoin(job: Job, cause: java.util.concurrent.CancellationException?, completion: Continuation<Any?>): Any? =
        callSuspend(completion) {
            // cancel comes before join, so join waits for the job to finish cancelling and not for
            // its normal end.
            job.cancel(cause)
            job.join()
        }
}

// Cases 7 to 9 and 14: Compose animations.

object Springs {
    /** spring$default: each set mask bit (1, 2, 4) gives its parameter the default. */
    @JvmStatic
    fun spring(dampingRatio: Float, stiffness: Float, visibilityThreshold: Any?, mask: Int): AnimationSpec<Any?> = spring(
        if (mask and 1 != 0) 1f else dampingRatio,
        if (mask and 2 != 0) 1500f else stiffness,
        if (mask and 4 != 0) null else visibilityThreshold,
    )
}

object Animations {
    /**
     * animateTo suspends until the value reaches target or the animation is interrupted, and it
     * calls block with the Animatable on each frame.
     */
    @JvmStatic
    fun animateValue(anim: AnimatedValue, target: Any?, spec: AnimationSpec<Any?>, block: ValueListener, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { anim.animatable.animateTo(target, spec) { block(this) } }
}

/** The per-frame block of the sheet animation: it captures nothing, so each frame needs no work. */
class ValueListener(val variant: Byte) : (Any?) -> Unit {
    override fun invoke(frame: Any?) {}
}

class DragModel(val position: AnimatedValue)

class TouchModel(val offset: AnimatedValue)

/** Case 10: the pager's controller, run in a coroutineScope. */
class PagerModel(val controller: suspend CoroutineScope.() -> Any?)

/** Case 12: the current (anchor, position) and what moves to them. */
class SelectionModel(var selection: Pair<Anchor, Offset>?, val mover: Mover?) {
    /**
     * Null when nothing is selected.
     */
    fun current(): Pair<Anchor, Offset>? = selection
}

class Mover(val move: suspend (Anchor, Long) -> Unit) {
    fun moveTo(anchor: Anchor, position: Long, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { move(anchor, position) }
}

/** Case 13: a snapshot state whose latest value goes to action. */
class CounterModel(val state: State<Any?>, val action: suspend (Any?) -> Unit)

/** snapshotFlow's read block: the model's state value; counter counts the reads. */
class CounterReader(val model: CounterModel, val counter: Ref.IntRef, val variant: Byte) : () -> Any? {
    /**
     * The increment runs after the read through also, so the value returned is the state's own.
     * Each run of the block adds one, so three runs leave counter at 3.
     */
    override fun invoke(): Any? = model.state.value.also { counter.element++ }
}

class CounterBlock(val model: CounterModel, completion: Continuation<*>?) {
    /**
     * Hands each value to the model's action and suspends until the action returns.
     */
    suspend operator fun invoke(value: Any?) = model.action(value)
}

/** Case 11: ReSearchApplication.store(): the names of the dictionary files, read again by refresh. */
class AppStore(val dir: File) {
    /**
     * Volatile because refresh writes names on an IO thread while other threads may read the list.
     */
    @Volatile
    var names: List<String> = emptyList()

    /**
     * The whole list is replaced in one assignment, so readers see either the old list or the new
     * one and never a partly built one.
     */
    fun refresh(completion: Continuation<Any?>): Any? = callSuspend(completion) {
        // When dir is missing or unreadable, list() gives null and names becomes empty. Otherwise
        // the names are sorted, so b and a become a, b.
        withContext(Dispatchers.IO) { names = dir.list()?.sorted().orEmpty() }
    }
}
