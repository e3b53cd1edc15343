/*
 * Helpers built around Compose press gestures and kotlinx flows whose suspend calls take their
 * continuation as an explicit argument. Each method wraps its real suspend work in callSuspend, so
 * it returns either a result or COROUTINE_SUSPENDED. The press parts (Sink, ReleaseAwaiter,
 * DelayedPress) emit PressInteraction values into one MutableInteractionSource. DelayedPress
 * stores its press in a shared HandlerNode, which other code reads later. The flow parts give
 * combine's indexed sending and transformLatest's cancel-and-restart. In the latter,
 * TransformLatestFlow feeds upstream values to a TransformLatestCollector, which keeps only the
 * newest run alive.
 */
package unnamed

import android.view.ViewConfiguration
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.util.packFloats
import androidx.compose.ui.util.unpackFloat1
import androidx.compose.ui.util.unpackFloat2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.yield
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Compose's Offset operators on the packed x and y. */
object OffsetMath {
    /** Offset minus. */
    @JvmStatic
    fun minus(a: Long, b: Long): Long = packFloats(unpackFloat1(a) - unpackFloat1(b), unpackFloat2(a) - unpackFloat2(b))

    /** Offset.getDistance. */
    @JvmStatic
    fun getDistance(offset: Long): Float = kotlin.math.hypot(unpackFloat1(offset), unpackFloat2(offset))

    /** Offset times. */
    @JvmStatic
    fun times(offset: Long, factor: Float): Long = packFloats(unpackFloat1(offset) * factor, unpackFloat2(offset) * factor)
}

/** A suspend () -> Unit with a name. */
fun interface SuspendAction {
    /**
     * Returns only once the action has finished, so the caller can treat it as one complete step.
     */
    suspend fun execute()
}

/** A MutableInteractionSource whose emit is called with the continuation by hand. */
class Sink(val source: MutableInteractionSource = MutableInteractionSource()) {
    /**
     * Returns the emit's value, or COROUTINE_SUSPENDED if the source's emit suspends; in that case
     * the completion is resumed later.
     */
    fun emit(value: Interaction, completion: Continuation<Any?>): Any? = callSuspend(completion) { source.emit(value) }
}

/** The press gesture scope of a tap, awaited until the pointer is released (true) or cancelled. */
class ReleaseAwaiter(val scope: PressGestureScope) {
    /**
     * The result is tryAwaitRelease's Boolean: true on release, false if the gesture was
     * cancelled.
     */
    fun await(completion: Continuation<Any?>): Any? = callSuspend(completion) { scope.tryAwaitRelease() }
}

/**
 * The press that a clickable shows: after the tap indication delay it emits the press at offset
 * and stores it in state.press, where the release handling finds it.
 */
class DelayedPress(
    val state: HandlerNode,
    val offset: Long,
    val flow: Sink,
    completion: Continuation<Any?>?,
    val kind: Int,
) : Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * If the coroutine is cancelled during the delay, for example because the press ended first,
     * delay throws CancellationException, so no press is emitted and state.press is left as it
     * was.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? = callSuspend(p2) {
        delay(ViewConfiguration.getTapTimeout().toLong())
        val press = PressInteraction.Press(Offset(offset))
        flow.source.emit(press)
        // The press is stored only after it has been emitted, so whatever reads state.press never
        // sees a press that the source has not received.
        state.press = press
    }
}

/**
 * A handler node. press is the press a clickable has stored; process hands every value of an
 * input to action, consume only its first.
 */
class HandlerNode(val action: suspend (Any?) -> Unit = {}) {
    // Null until DelayedPress has stored a press.
    var press: PressInteraction.Press? = null

    // Suspends until input completes and runs action on every value in order.
    fun process(input: Flow<Any?>, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { input.collect { action(it) } }

    // first() stops the collection after one value and throws NoSuchElementException if input is
    // empty, in which case action never runs.
    fun consume(input: Flow<Any?>, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { action(input.first()) }
}

/**
 * Routes each emitted value straight to the handler's action, so emit finishes only when the
 * action has returned.
 */
class HandlerNodeCollector(val handler: HandlerNode, val kind: Int) : StreamCollector {
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { handler.action(value) }
}

/**
 * Lets a plain Flow be collected by a StreamCollector, with the continuation passed in.
 */
object FlowUtils {
    @JvmStatic
    fun collect(input: Flow<Any?>, collector: StreamCollector, completion: Continuation<Any?>): Any? =
        input.asStream().collect(collector, completion)
}

/** combine's per-flow collector: sends each value with its flow's index, then yields. */
class IndexedSendCollector(val channel: SendChannel<Any?>, val index: Int, val kind: Int) : StreamCollector {
    /**
     * send suspends while the channel is full, which gives back-pressure from the combining side.
     */
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = callSuspend(completion) {
        this.channel.send(IndexedValue(index, value))
        // The yield lets the other flows' collectors run between sends, so a flow that emits
        // quickly cannot starve them.
        yield()
    }
}

/**
 * transformLatest: each value of flow runs transform(collector, value); a new value cancels the
 * run of the one before. The runs emit into a channel, which collector reads from.
 */
class TransformLatestFlow(val flow: Stream, val transform: Function3<Any?, Any?, Any?, Any?>) : Stream {
    /**
     * channelFlow lets runs from many coroutines emit into one channel, and the downstream
     * collector reads it in order.
     */
    override fun collect(collector: StreamCollector, completion: Continuation<Any?>): Any? = callSuspend(completion) {
        channelFlow<Any?> {
            // Every run's emissions go through send on this producer scope.
            val channel = FlowCollector<Any?> { send(it) }.asStreamCollector()
            // coroutineScope returns only after all jobs launched inside it have finished, so the
            // channel stays open until the last run is done.
            coroutineScope(InvokeCoroutine(this@TransformLatestFlow, channel, null).asSuspend<Any?>())
        }.collect { collector.emit(it) }
    }
}

/** transformLatest's upstream collector; holder.element keeps the job of the latest value. */
class TransformLatestCollector(
    val holder: Ref.ObjectRef<Any?>,
    val scope: CoroutineScope?,
    val owner: TransformLatestFlow,
    val block: StreamCollector,
    val kind: Int,
) : StreamCollector {
    /**
     * holder.element is shared by all calls on this collector, so each value sees the job of the
     * one before it.
     */
    override fun emit(value: Any?, completion: Continuation<Any?>): Any? = callSuspend(completion) {
        (holder.element as Job?)?.run {
            cancel()
            // join waits for the cancelled run to stop completely, so its emissions cannot
            // interleave with the new run's.
            join()
        }
        // With UNDISPATCHED, the new run executes on the current thread until its first suspension
        // before emit returns. scope!! throws if no scope was given.
        holder.element = scope!!.launch(start = CoroutineStart.UNDISPATCHED, block = InvokeCoroutine(owner, block, value, null))
    }
}
