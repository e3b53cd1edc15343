package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.OnLifecycleEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LifecycleDispatcherTest {
    private val owner = object : q41 {
        override val lifecycle = LifecycleRegistry.createUnsafe(this)
    }
    private val registry = owner.lifecycle as LifecycleRegistry
    private val seen = ArrayList<String>()

    private fun run(observer: o41, vararg states: Lifecycle.State) {
        registry.addObserver(observer)
        states.forEach { registry.currentState = it }
    }

    @Test
    fun defaultObserverGetsStartResumeStopAndNextGetsAll() {
        val next = object : o41 { override fun f(owner: q41, event: i41) { seen += "next $event" } }
        val observer = object : j00 {
            override fun c(owner: q41) { seen += "start" }
            override fun e(owner: q41) { seen += "resume" }
            override fun b(owner: q41) { seen += "stop" }
        }
        val d = LifecycleDispatcher(observer, next, 0)
        run(d, Lifecycle.State.RESUMED, Lifecycle.State.CREATED)
        assertEquals("[next ON_CREATE, start, next ON_START, resume, next ON_RESUME, next ON_PAUSE, stop, next ON_STOP]", "$seen")
        assertThrows(IllegalArgumentException::class.java) { d.f(owner, i41.ON_ANY) }
    }

    @Test
    fun recreatorWaitsForStartThenRemovesItself() {
        val saved = y12()
        run(LifecycleDispatcher(t41(registry), saved, 1), Lifecycle.State.CREATED)
        assertFalse(saved.runOnNextRecreation)
        registry.currentState = Lifecycle.State.STARTED
        assertTrue(saved.runOnNextRecreation)
        assertEquals(0, registry.observerCount)
    }

    @Test
    fun backCallbackEnabledWhileStartedRemovedOnDestroy() {
        val callback = ej1()
        run(LifecycleDispatcher(callback, kj1(), t41(registry)), Lifecycle.State.STARTED)
        assertTrue(callback.enabled)
        registry.currentState = Lifecycle.State.CREATED
        assertFalse(callback.enabled || callback.removed)
        registry.currentState = Lifecycle.State.DESTROYED
        assertTrue(callback.removed)
        assertEquals(0, registry.observerCount)
    }

    class Annotated(val seen: ArrayList<String>) {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun started() { seen += "started" }

        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        fun any(owner: LifecycleOwner, event: Lifecycle.Event) { seen += "any $event" }
    }

    @Test
    fun reflectiveObserverCallsHandlersForEventThenAny() {
        run(LifecycleDispatcher(Annotated(seen)), Lifecycle.State.STARTED)
        assertEquals("[any ON_CREATE, started, any ON_START]", "$seen")
        assertTrue(jq.c.a[Annotated::class.java] != null)
    }
}
