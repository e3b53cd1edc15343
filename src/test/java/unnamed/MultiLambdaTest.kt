/*
 * Covers many cases of MultiLambda, which picks its behaviour by a byte id or by extra constructor
 * arguments and is invoked with one argument. The ml helper builds it from two captured values and
 * an id and calls it with o. Each test groups related cases, such as graphics layers,
 * registrations, disposable effects, placement, drawing, accessibility, back handling and view
 * model creation. Each checks the side effects on fake receivers.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.VectorConverter
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.DragScope
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.*
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.semantics.*
import androidx.compose.ui.unit.*
import androidx.compose.ui.util.packFloats
import androidx.compose.ui.window.PopupPositionProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.example.research.MainActivity
import com.example.research.ReSearchApplication
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MultiLambdaTest {
    private val app = RuntimeEnvironment.getApplication() as ReSearchApplication
    /**
     * Captured values a and b come first. o is the call argument and stays null for cases that
     * ignore it.
     */
    private fun ml(a: Any?, b: Any?, id: Int, o: Any? = null) = MultiLambda(a, b, id.toByte())(o)
    private fun state(init: Any?) = mutableStateOf(init)
    /**
     * Packs width and height into one Long, the form a Compose Size uses.
     */
    private fun size(w: Float, h: Float) = packFloats(w, h)
    private val d = Outline.Rectangle(Rect.Zero)
    private val brush = Brush()

    @Test
    fun layerCasesSetScaleAlphaAndOrigin() {
        val layer = GraphicsLayerScope()
        // Case 0 sets both scales from the first state and alpha from the second.
        ml(state(0.5f), state(0.25f), 0, layer)
        assertEquals(listOf(0.5f, 0.5f, 0.25f), listOf(layer.scaleX, layer.scaleY, layer.alpha))
        val sheet = GraphicsLayerScope(size(200f, 100f))
        ml(SheetState(20f), AnimatableReader(Animatable(0.5f)), 24, sheet)
        // Case 24 on a 200 by 100 layer, with SheetState(20) and an animatable at 0.5, gives a
        // scale of 0.88 and an origin of (0.5, 1.2).
        assertEquals(listOf(0.88f, 0.88f), listOf(sheet.scaleX, sheet.scaleY))
        assertEquals(packFloats(0.5f, 1.2f), sheet.transformOrigin)
        val unset = GraphicsLayerScope(size(200f, 0f))
        ml(SheetState(20f), AnimatableReader(Animatable(0.5f)), 24, unset)
        ml(SheetState(Float.NaN), AnimatableReader(Animatable(0.5f)), 24, sheet.also { it.scaleX = 1f })
        // A zero height or a NaN sheet value leaves the scale at 1.
        assertEquals(listOf(1f, 1f), listOf(unset.scaleX, sheet.scaleX))
    }

    @Test
    fun registrationsAndForwarders() {
        val reg = EntryRegistry(); val e1 = RegisteredEntry(); val e2 = OtherRegisteredEntry(); reg.entries.addAll(listOf(e1, e2))
        // Cases 1 and 15 each remove their own kind of entry from the registry.
        ml(reg, e1, 1); ml(reg, e2, 15)
        assertTrue(reg.entries.isEmpty())
        val records = PendingSends(); val cb = ChannelSender(kotlinx.coroutines.channels.Channel())
        // Case 26 records the value together with its sender.
        ml(records, cb, 26, "v")
        assertEquals(listOf("v", cb), records.items.map { it.value } + records.items.map { it.sender })
        val seen = ArrayList<Any?>(); val p = Continuation<Unit>(EmptyCoroutineContext) {}
        // Case 12 hands the continuation p to the block, so p comes first in seen.
        ml(SuspendBlockHolder { seen.add(it) }, p, 12)
        val pred = { p1: Any? -> p1 === p }
        val node = ResultNode(); val hit = VisitedNode()
        // Case 13 returns the node when the predicate accepts the visited node, and null
        // otherwise.
        assertSame(node, MultiLambda({ p1: Any? -> p1 === hit }, node, 13)(hit))
        assertNull(ml(pred, node, 13, VisitedNode()))
        // Case 29 passes the value to the receiver and then to the callback. Case 30, with a null
        // callback, passes it to the receiver only.
        ml(ValueReceiver { seen.add(it) }, ValueCallback { seen.add("then $it") }, 29, 7); ml(ValueReceiver { seen.add(it) }, null, 30, 8)
        assertEquals(listOf(p, 7, "then 7", 8), seen)
    }

    @Test
    fun effectsReturnTheirHandles() {
        val src = CallbackSource(); val cb = SourceCallback()
        // Case 2 returns a registration linking the source and the callback.
        val handle = ml(src, cb, 2) as CallbackRegistration
        assertSame(src, handle.source); assertSame(cb, handle.callback.value)
        val popup = PopupLayout(); val provider = object : PopupPositionProvider {
            override fun calculatePosition(a: IntRect, w: IntSize, d: LayoutDirection, s: IntSize) = IntOffset.Zero }
        // Case 3 positions the popup with the provider and returns an empty disposable.
        assertTrue(ml(popup, provider, 3) is EmptyDisposable)
        assertSame(provider, popup.positionedWith)
        val holder = LazySaveableStateHolder(null, null, null); val keys = holder.previouslyComposedKeys.apply { add("k") }
        // Case 20 removes the key from the previously composed keys while active, and disposing
        // puts it back.
        val disposer = ml(holder, "k", 20) as EffectDisposer
        assertFalse("k" in keys)
        disposer.dispose()
        assertTrue("k" in keys)
        val parent = SaveableStateRegistry(null) { true }; val wrapped = object : SaveableStateHolder {
            override fun SaveableStateProvider(k: Any, c: () -> Unit) {}; override fun removeState(k: Any) {} }; val map = mapOf("a" to listOf(1))
        // Case 21 builds a LazySaveableStateHolder from the parent registry, the restored map and
        // the wrapped holder.
        val made = ml(parent, wrapped, 21, map) as LazySaveableStateHolder
        assertEquals(listOf(parent, map, wrapped), listOf(made.parent, made.restored, made.wrapped))
    }

    @Test
    fun textLayoutIsStoredBeforeTheCallback() {
        val holder = arrayOfNulls<TextLayoutResult>(1)
        val layout = TextLayoutResult(TextLayoutInput(AnnotatedText("ab", emptyList())), MultiParagraph(1f, 1f, 2), 0L)
        var seen: Any? = null
        // The layout goes into holder[0] before the callback runs, so the callback already sees it
        // there.
        MultiLambda(holder, true, null, { p1: Any? -> listOf(p1, holder[0]).also { seen = it } }, null)(layout)
        assertEquals(listOf(layout, layout), seen)
    }

    @Test
    fun accessibilityListenersFollowTheManager() {
        val manager = app.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val shadow = shadowOf(manager).apply { setEnabled(true); setTouchExplorationEnabled(true) }
        val on = state(null)
        // Case 5 sets on to the touch exploration state at once and follows changes until
        // disposed.
        val disposer = ml(manager, on, 5) as AccessibilityListenersDisposer
        assertEquals(true, on.value)
        shadow.setTouchExplorationEnabled(false)
        assertEquals(false, on.value)
        disposer.dispose(); shadow.setTouchExplorationEnabled(true)
        assertEquals(false, on.value)
        // With no manager, case 5 returns an empty disposable.
        assertTrue(ml(null, on, 5) is EmptyDisposable)
    }

    @Test
    fun teardownCancelsAndReleasesOnce() {
        val job = Job(); val waiter = CompletableDeferred<Any?>()
        val node = JobHolder(job); val handle = WaiterHolder(waiter)
        // The second call finds both holders already cleared, so the job is cancelled and the
        // waiter completed only once.
        ml(node, handle, 6); ml(node, handle, 6)
        // The waiter is completed with Unit.
        assertTrue(job.isCancelled); assertSame(Unit, waiter.getCompleted())
        assertNull(node.job); assertNull(handle.waiter)
    }

    @Test
    fun backCallbackIsRegisteredAndRemoved() {
        val dispatcher = OnBackPressedDispatcher(); val callbacks = BackCallbacks(OnBackPressedCallback(), "cb")
        // Case 7 adds the callback to the host's dispatcher, and disposing removes it.
        val disposer = ml(BackHandlerHost(dispatcher, null), callbacks, 7) as EffectDisposer
        assertEquals(listOf("cb"), dispatcher.callbacks)
        disposer.dispose()
        assertTrue(dispatcher.callbacks.isEmpty())
        val owner = OnBackPressedDispatcherOwner(); val cb = OnBackPressedCallback()
        // With no dispatcher, the owner's dispatcher is used and the callback keeps its
        // cancellable.
        ml(BackHandlerHost(null, owner), BackCallbacks(cb, null), 7)
        assertSame(cb, cb.cancellables.single().callback); assertEquals(cb.cancellables, owner.onBackPressedDispatcher.callbacks)
        // With neither a dispatcher nor an owner, case 7 throws with the message "Unreachable".
        assertEquals("Unreachable", runCatching { ml(BackHandlerHost(null, null), callbacks, 7) }.exceptionOrNull()!!.message)
    }

    @Test
    fun eventIsHandedToTheLaunchedHandler() {
        val event = UiEvent(); var got: Any? = null
        // Case 8 launches the handler in the given scope. runBlocking waits for it, so got is set
        // afterwards.
        runBlocking { ml(this, UiEventHandler { got = it }, 8, event) }
        assertSame(event, got)
    }

    @Test
    fun placementCases() {
        // The placement scope is 100 wide and right to left, at density 2.
        val p = Placeable(10, 5); val s = PlacementScope(100, rtl = true, density = 2f)
        // Case 9 mirrors the offset (3, 4) for right to left, so x becomes 100 - 10 - 3 = 87 and y
        // stays 4.
        ml(p, IntOffsetNode((3L shl 32) or 4L), 9, s)
        // With a true policy, case 22 places the first measurable at its offset (6, 7) and not the
        // second. With a false policy, it places the measurable at (0, 0).
        ml(listOf(TextRangeMeasurable(p, { BoxedIntOffset((6L shl 32) or 7L) }), TextRangeMeasurable(p, null)),
            TextMeasurePolicy { true }, 22, s)
        ml(listOf(TextRangeMeasurable(p, null)), TextMeasurePolicy { false }, 22, s)
        // Cases 27 and 28 turn 1.2 and 2 at density 2 into x 2 and y 4. With the flag true, x is
        // mirrored to 100 - 10 - 2 = 88.
        ml(OffsetNode(1.2f, 2f, true), p, 27, s); ml(OffsetNode(1.2f, 2f, false), p, 27, s)
        ml(PaddingNode(1.2f, 2f, true), p, 28, s); ml(PaddingNode(1.2f, 2f, false), p, 28, s)
        assertEquals(listOf(listOf(p, 87, 4), listOf(p, 6, 7), listOf(p, 0, 0), listOf(p, 88, 4), listOf(p, 2, 4), listOf(p, 88, 4), listOf(p, 2, 4)), s.placed)
    }

    @Test
    fun outlinesAreDrawnOverTheContent() {
        val s = ContentDrawScope()
        // Cases 10 and 11 draw the content, then the outline with the brush at alpha 1. Case 11
        // reads the outline from a node.
        ml(d, brush, 10, s); ml(OutlineNode(d), brush, 11, s)
        ml(d, ColorAnimationNode(AnimatableReader(Animatable(Color.Red, Color.VectorConverter(Color.Red.colorSpace)))), 17, s)
        assertEquals(listOf("content", listOf(d, brush, 1f), "content", listOf(d, brush, 1f), "content"), s.drawn.take(5))
        // Case 17 draws with a solid colour taken from the animatable, here red.
        assertEquals(Color.Red.value.toLong(), ((s.drawn[5] as List<*>)[1] as SolidColor).value)
    }

    @Test
    fun dragDeltaAlongTheOrientation() {
        val dragged = ArrayList<Float>(); val scope = object : DragScope { override fun dragBy(pixels: Float) { dragged += pixels } }
        val delta = DragEvent.DragDelta(size(1f, 2f))
        // The drag delta uses y for vertical and x for horizontal.
        MultiLambda(scope, null, Orientation.Vertical)(delta); MultiLambda(scope, null, Orientation.Horizontal)(delta)
        assertEquals(listOf(2f, 1f), dragged)
    }

    @Test
    fun postedTaskIsRemoved() {
        var ran = false; val handler = Handler(Looper.getMainLooper()); val task = Runnable { ran = true }
        handler.postDelayed(task, 10)
        // Case 16 removes the posted task from the handler, so it never runs even after the delay
        // passes.
        ml(HandlerOwner(handler), task, 16)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertFalse(ran)
    }

    @Test
    @Config(qualifiers = "de")
    fun indexingStatusesAreLocalized() {
        val out = ArrayList<Any?>(); val cb = { p1: Any? -> out.add(p1) }
        // Case 18 maps known indexing statuses to localized strings and passes unknown ones, like
        // "Done", unchanged.
        for (s in listOf("Sorting index", "Writing final index", "Merging batches", "Parsing file", "Done")) ml(AppHolder(app), cb, 18, s)
        assertEquals(listOf("Index wird sortiert", "Endgültiger Index wird geschrieben", "Stapel werden zusammengeführt", "Datei wird gelesen", "Done"), out)
    }

    @Test
    fun cacheIsWrittenUnderItsLock() {
        val owner = CacheOwner(); val value = CachedValue()
        val writer = Thread { ml(AppHolder(null, owner), "k", 19, value) }
        // While the test holds the cache's monitor, case 19's writer stays blocked, which shows it
        // writes under that lock.
        synchronized(owner.cache) { writer.start(); writer.join(200); assertTrue(writer.isAlive) }
        writer.join()
        assertSame(value, owner.cache.entries["k"])
    }

    @Test
    fun viewModelIsMadeFromTheApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        val extras = MutableCreationExtras().apply { set(DEFAULT_ARGS_KEY, Bundle().apply { putString("q", "x") }) }
        // Case 23 builds a MainViewModel from the application's repositories and the default args
        // bundle in the extras.
        val vm = ml(activity, app, 23, extras) as MainViewModel
        assertEquals(listOf(app, app.getIndexRepository(), app.getDictionaryRepository(), "x"),
            listOf(vm.application, vm.indexRepository, vm.dictionaryRepository, vm.handle.values["q"]))
    }

    @Test
    fun scrimSemantics() {
        var dismissed = false; val sem = SemanticsConfiguration()
        // Case 25 gives the scrim a traversal index of 1, the label as content description, and a
        // click action that dismisses and returns true.
        ml("Close", { dismissed = true }, 25, sem)
        assertEquals(listOf(1f, listOf("Close")), listOf(sem[SemanticsProperties.TraversalIndex], sem[SemanticsProperties.ContentDescription]))
        val click = sem[SemanticsActions.OnClick]
        assertEquals(true, click.action!!()); assertTrue(dismissed)
    }
}
