/*
 * Supplies small holders, listeners and effect results that callback and effect code builds for
 * Compose screens. These include accessibility listeners that keep a state in sync, disposers that
 * undo a registration and a coroutine that hands one event to a handler. There are also readers
 * over Compose values. Listeners and disposers share their targets with the code that registered
 * them, so dispose must reach the same manager, host and callback objects. Most classes only carry
 * fields, and the behaviour lives in the few that have methods.
 */
package unnamed

import android.os.Handler
import android.view.accessibility.AccessibilityManager
import androidx.collection.MutableScatterSet
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.util.unpackFloat1
import androidx.compose.ui.util.unpackFloat2
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation

// The names that MultiLambda.java's cases use, written from their callers.

/** A lambda's closure: `value` is its first captured value (for a link tap, the TextLayoutResult holder). */
class Closure(@JvmField val value: Any?, @JvmField val kind: Byte = 0)

/** Sends a value on a channel: SendChannel.send with the continuation passed by hand. */
class ChannelSender(@JvmField val channel: SendChannel<Any?>) {
    /**
     * A null completion throws NullPointerException before anything is sent; send suspends while
     * the channel cannot take the value.
     */
    fun send(completion: Continuation<Any?>?, value: Any?): Any? = callSuspend(completion!!) { channel.send(value) }
}

/** A registry of entries; cases 1 and 15 remove one. */
class EntryRegistry {
    @JvmField val entries = ArrayList<Any?>()
    /**
     * Removes the first equal entry and returns whether one was found.
     */
    fun remove(entry: Any?) = entries.remove(entry)
}

class RegisteredEntry
class OtherRegisteredEntry
class CallbackSource
class SourceCallback
class ResultNode
class VisitedNode
class UiEvent

/** The handle of case 2: its source and the wrapped callback. */
class CallbackRegistration(@JvmField val source: CallbackSource, @JvmField val callback: Closure)


/** The empty DisposableEffectResult (kinds 0 and 1). */
class EmptyDisposable(@JvmField val kind: Byte) : DisposableEffectResult {
    override fun dispose() {}
}

/** Keeps [state] at "accessibility and touch exploration are both on" (kind 7): update() reads the manager. */
class AccessibilityStateUpdater(
    @JvmField val manager: AccessibilityManager,
    @JvmField val state: MutableState<Any?>,
    @JvmField val kind: Byte,
) {
    /**
     * The state is true only while both services are on; each listener recomputes it from the
     * manager rather than from its own flag, so one listener's change cannot overwrite the
     * other's.
     */
    fun update() { state.value = manager.isEnabled && manager.isTouchExplorationEnabled }
}

class AccessibilityStateListener(@JvmField val updater: AccessibilityStateUpdater) :
    AccessibilityManager.AccessibilityStateChangeListener {
    override fun onAccessibilityStateChanged(enabled: Boolean) = updater.update()
}

class TouchExplorationListener(@JvmField val updater: AccessibilityStateUpdater) :
    AccessibilityManager.TouchExplorationStateChangeListener {
    override fun onTouchExplorationStateChanged(enabled: Boolean) = updater.update()
}

/** Removes both accessibility listeners from the manager. */
class AccessibilityListenersDisposer(
    val manager: AccessibilityManager,
    val stateListener: AccessibilityStateListener,
    val touchListener: TouchExplorationListener,
    val kind: Byte,
) : DisposableEffectResult {
    /**
     * Both listeners must be the same instances that were added, since the manager removes them by
     * equality.
     */
    override fun dispose() {
        manager.removeAccessibilityStateChangeListener(stateListener)
        manager.removeTouchExplorationStateChangeListener(touchListener)
    }
}

/** A node with its running job, and a holder of a pending waiter. */
class JobHolder(@JvmField var job: Job?)
class WaiterHolder(@JvmField var waiter: CompletableDeferred<Any?>?)

/** The app object of cases 18 and 19: the ReSearchApplication and the owner of a cache. */
class AppHolder(@JvmField val application: Any? = null, @JvmField val cacheOwner: Any? = null)

/**
 * The owner of a cache, a map written under the lock of the cache itself; invalidate runs its
 * invalidation (ActionHandler calls it on every value).
 */
open class CacheOwner(@JvmField val cache: KeyedCache = KeyedCache(), private val onInvalidate: () -> Unit = {}) {
    fun invalidate() = onInvalidate()
}
class KeyedCache {
    @JvmField val entries = LinkedHashMap<String, Any?>()
}

/** A value case 19 stores in the cache. */
class CachedValue

/**
 * Disposers: 0 unregisters a back callback (BackHandlerHost, BackCallbacks); 1 puts a key back into
 * LazySaveableStateHolder's composed keys.
 */
class EffectDisposer(@JvmField val target: Any, @JvmField val value: Any?, @JvmField val kind: Byte) : DisposableEffectResult {
    override fun dispose() {
        // Kind 1 only restores the key; any other kind treats target and value as a
        // BackHandlerHost and its BackCallbacks.
        if (kind.toInt() == 1) {
            (target as LazySaveableStateHolder).previouslyComposedKeys.add(value)
            return
        }
        val owner = target as BackHandlerHost
        val callbacks = value as BackCallbacks
        // The handler leaves the dispatcher first, then each cancellable is removed and dropped
        // from the owner's dispatcher; clearing the list afterwards means a second dispose finds
        // nothing to remove.
        owner.dispatcher?.callbacks?.remove(callbacks.handler)
        for (entry in callbacks.callback.cancellables) {
            entry.remove()
            owner.dispatcherOwner?.onBackPressedDispatcher?.callbacks?.remove(entry)
        }
        callbacks.callback.cancellables.clear()
    }
}

/** Case 8's event handler, and the launched body (kind 6) that hands the event to it. */
fun interface UiEventHandler {
    suspend fun handle(event: UiEvent)
}

class HandleEventCoroutine(
    @JvmField val event: UiEvent,
    @JvmField val handler: UiEventHandler,
    completion: Continuation<Any?>?,
    @JvmField val kind: Byte,
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {
    private var started = false

    /**
     * Each invoke builds a fresh coroutine for the given completion and starts it at once with
     * Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p2 as Continuation<Any?>?, p1) as HandleEventCoroutine).invokeSuspend(Unit)

    override fun create(completion: Continuation<Any?>?, receiver: Any?): Continuation<Any?> = HandleEventCoroutine(event, handler, completion, kind)

    override fun invokeSuspend(resumeResult: Any?): Any? {
        ResultChecks.throwOnFailure(resumeResult)
        // When resumed after the handler suspended, the flag prevents a second call and the
        // coroutine just completes.
        if (started) return Unit
        started = true
        val result = callSuspend(this) { handler.handle(event) }
        // Any result that is not the suspended marker becomes Unit, so the handler's return value
        // never reaches the completion.
        return if (result === COROUTINE_SUSPENDED) result else Unit
    }
}

/** A holder of a suspend block, a Function1 taking the continuation. */
class SuspendBlockHolder(@JvmField val block: Function1<Any?, Any?>)

/** An owner that posts on a Handler. */
class HandlerOwner(@JvmField val handler: Handler)

/** Compose's Color in its box: value is the packed colour. */
class BoxedColor(@JvmField val value: Long)

/** Compose's Animatable as Java reads it: its internal state's valueState gives the value (a Color as BoxedColor). */
class AnimatableReader(@JvmField val animatable: Animatable<*, *>) {
    /**
     * Mirrors the internalState.valueState path, and the value is read from the Animatable afresh
     * on each access.
     */
    @JvmField val internalState = InternalState()

    inner class InternalState {
        @JvmField val valueState = object : State<Any?> {
            // A Color is boxed as its packed bits, converted from ULong to Long; any other value
            // is returned unchanged.
            override val value get() = animatable.value.let { if (it is Color) BoxedColor(it.value.toLong()) else it }
        }
    }
}

/** Compose foundation's LazySaveableStateHolder: its parent registry, restored values, wrapped holder and composed keys. */
class LazySaveableStateHolder(@JvmField val parent: SaveableStateRegistry?, @JvmField val restored: Map<*, *>?, @JvmField val wrapped: SaveableStateHolder?) {
    @JvmField val previouslyComposedKeys = MutableScatterSet<Any?>()
}

/** BasicText's measure policy: shouldMeasureLinks tells whether the link ranges are measured (a Function0<Boolean>). */
class TextMeasurePolicy(@JvmField val shouldMeasureLinks: Any?)

/** Compose's IntOffset in its box: value is the packed offset. */
class BoxedIntOffset(@JvmField val value: Long)

/** Material3's predictive-back scale: a sheet shrinks by up to 48dp in width, 24dp in height. */
object PredictiveBackScale {
    /**
     * The size is packed: unpackFloat1 gives the width and unpackFloat2 the height, and the dp cap
     * becomes pixels through density.
     */
    @JvmStatic
    fun scaleX(layer: GraphicsLayerScope, progress: Float) = scale(unpackFloat1(layer.size), 48f * layer.density, progress)

    @JvmStatic
    fun scaleY(layer: GraphicsLayerScope, progress: Float) = scale(unpackFloat2(layer.size), 24f * layer.density, progress)

    /**
     * The sheet shrinks by at most max pixels, or by its whole size when smaller. For example,
     * width 200, density 2 and progress 0.5 give 1 - 96 * 0.5 / 200 = 0.76, and width 50 gives
     * 0.5. A zero or NaN size keeps scale 1 and avoids dividing by zero.
     */
    private fun scale(size: Float, max: Float, progress: Float) =
        if (size.isNaN() || size == 0f) 1f else 1f - minOf(max, size) * progress / size
}

/** The onClick lambda { action(); true } (kind 1): runs the action and reports the click handled. */
class HandledClick(@JvmField val action: Function0<Any?>, @JvmField val kind: Byte) : Function0<Any?> {
    override fun invoke(): Any? {
        // The action's result is dropped; returning true tells the caller the click was consumed.
        action.invoke()
        return true
    }
}

/** Values waiting to be sent, each with its sender. */
class PendingSends {
    @JvmField val items = ArrayList<PendingSend>()
}
class PendingSend(@JvmField val value: Any?, @JvmField val sender: ChannelSender)

/** The first receiver of a value, and an optional second one. */
fun interface ValueReceiver {
    fun accept(value: Any?): Any?
}
fun interface ValueCallback {
    fun onValue(value: Any?)
}

/**
 * Any result other than true, null included, gives no list; otherwise each measurable is measured
 * in list order and paired with its place value.
 */
object TextRangeMeasure {
    /**
     * BasicText's measure of its link ranges: when shouldMeasure() is true, each measurable's
     * placeable with its offset provider; else null.
     */
    @JvmStatic
    fun measureWithTextRangeMeasureConstraints(measurables: List<*>, shouldMeasure: Any?): ArrayList<Pair<Any?, Any?>>? =
        if ((shouldMeasure as Function0<Any?>).invoke() != true) null
        else measurables.mapTo(ArrayList()) { (it as TextRangeMeasurable).let { m -> Pair(m.measure(), m.place) } }
}

/** Text with annotated ranges. */
class AnnotatedText(@JvmField val text: String, @JvmField val ranges: List<AnnotatedString.Range<Any?>>) : CharSequence by text
