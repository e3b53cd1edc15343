/*
 * Covers several DispatchFunction variants, each picked by its constructor arguments and invoked
 * once with a receiver. They build the About list, register an activity result launcher, add a
 * popup to a window, and run one drag step. Each test checks what the variant wrote into the
 * receiver or the passed holders. The effect variants return a handle whose dispose undoes the
 * registration.
 */
package unnamed

import android.os.Bundle
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupProperties
import kotlin.jvm.internal.Ref
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DispatchFunctionTest {
    /**
     * A read-only State that always gives v.
     */
    private fun state(v: Any?) = object : State<Any?> { override val value = v }
    private val none = state(null)

    @Test
    fun aboutListAddsHeaderThenOneRowPerEntry() {
        val navigate = object : Function1<Any?, Any?> { override fun invoke(p1: Any?) = null }
        // Runs once with two items and once with null info; null gives the header but no rows.
        for ((info, rows) in listOf(Info(listOf("a", "b")) to 2, null to 0)) {
            val builder = LazyListIntervalContent()
            DispatchFunction("About", state(info), navigate, none, none, 0).invoke(builder)
            // The header interval keeps its key at index 0 and its composable content at index 2.
            val header = (builder.intervals.contents[0] as List<*>)
            assertEquals("about_header", header[0])
            assertEquals("About", ((header[2] as ComposableLambdaImpl).block as HeaderContent).title)
            // One header row, then one row per item.
            assertEquals(listOf(1, rows), builder.intervals.counts)
            // The row interval's key for index 1 is the second item.
            if (rows > 0) assertEquals("b", (builder.intervals.contents[1] as LazyListInterval).key(1))
        }
    }

    @Test
    fun registerDeliversPendingThenSavedResultOnce() {
        val got = ArrayList<Any?>()
        val registry = ActivityResultRegistry(Bundle())
        // A parsed and a raw pending result both wait under "k". Registration delivers the parsed
        // one first, then the raw one through parseResult, which gives "raw/-1".
        registry.parsedPendingResults["k"] = "parsed"
        registry.pendingResults.putSerializable("k", ActivityResult(-1, "raw"))
        val provider = object : ActivityResultContract() { override fun parseResult(data: Any?, resultCode: Int) = "$data/$resultCode" }
        val slot = ActivityResultLauncherHolder()
        val handle = DispatchFunction(slot, registry, "k", provider, state({ r: Any? -> got += r })).invoke(DisposableEffectScope())
        assertEquals(listOf("parsed", "raw/-1"), got)
        // Both pending stores are emptied, so neither result is delivered twice.
        assertTrue(registry.parsedPendingResults.isEmpty() && !registry.pendingResults.containsKey("k"))
        assertEquals("k", (slot.launcher as ActivityResultLauncher).key)
        (handle as DisposableHandle).dispose()
        // Disposing unregisters the key's callback.
        assertNull(registry.keyToCallback["k"])
    }

    @Test
    fun popupIsAddedThenGivenItsParameters() {
        val container = WindowManager()
        val panel = PopupLayout(container, 0)
        val dismiss = { null }
        val handle = DispatchFunction(panel, dismiss, PopupProperties(), "tag", LayoutDirection.Ltr).invoke(DisposableEffectScope())
        // Invoking adds the popup to the window's views and hands it the dismiss callback.
        // Disposing removes it again.
        assertEquals(listOf(panel), container.views)
        assertSame(dismiss, panel.onDismissRequest)
        (handle as DisposableHandle).dispose()
        assertTrue(container.views.isEmpty())
    }

    /**
     * Puts x's float bits in the upper 32 bits, the x half of a packed offset.
     */
    private fun off(x: Float) = x.toBits().toLong() shl 32

    @Test
    fun dragStepTracksVelocityAndMapsThePosition() {
        val track = Track(7L)
        val holder = Ref.ObjectRef<Any?>().apply { element = Sample(0, 0L) }
        val drag = Ref.FloatRef()
        val flag = Ref.BooleanRef()
        val step = DispatchFunction(track, holder, drag, Mapper(true, true), flag, 3)
        // With no current sample for key 7, the step returns false.
        assertEquals(false, step.invoke(5f))
        Track.current[7L] = Sample(10, off(4f))
        // A sample at time 10 with x 4 makes the step return true and store -4 in drag, leaving
        // flag false.
        assertTrue(step.invoke(-4f) == true && drag.element == -4f && !flag.element)
        Track.current[7L] = Sample(20, off(24f))
        step.invoke(-4f)
        // After the second move, the holder keeps the latest sample and flag is set.
        assertTrue(holder.element === Track.current[7L] && flag.element)
        // x rising over time gives the tracker a positive velocity.
        assertTrue(track.velocityTracker.xVelocityTracker.calculateVelocity() > 0f)
    }
}
