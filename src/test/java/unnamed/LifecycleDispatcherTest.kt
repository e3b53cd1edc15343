package unnamed

import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.Lifecycle.State.*
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.OnLifecycleEvent
import org.junit.Assert.*
import org.junit.Test

class LifecycleDispatcherTest {
    private val owner = object : q41 { override val lifecycle = LifecycleRegistry.createUnsafe(this) }
    private val registry = owner.lifecycle as LifecycleRegistry
    private val seen = ArrayList<String>()

    private fun run(observer: o41) = registry.addObserver(observer)

    @Test
    fun defaultObserverGetsStartResumeStopAndNextGetsAll() {
        val next = object : o41 { override fun f(owner: q41, event: i41) { seen += "$event" } }
        val d = LifecycleDispatcher(object : j00 {
            override fun c(owner: q41) { seen += "start" }
            override fun e(owner: q41) { seen += "resume" }
            override fun b(owner: q41) { seen += "stop" }
        }, next, 0)
        run(d); registry.currentState = RESUMED; registry.currentState = CREATED
        assertEquals("[ON_CREATE, start, ON_START, resume, ON_RESUME, ON_PAUSE, stop, ON_STOP]", "$seen")
        assertThrows(IllegalArgumentException::class.java) { d.f(owner, i41.ON_ANY) }
    }

    @Test
    fun recreatorWaitsForStartThenRemovesItself() {
        val saved = y12()
        run(LifecycleDispatcher(t41(registry), saved, 1)); registry.currentState = CREATED
        assertFalse(saved.runOnNextRecreation)
        registry.currentState = STARTED
        assertTrue(saved.runOnNextRecreation && registry.observerCount == 0)
    }

    @Test
    fun backCallbackEnabledWhileStartedRemovedOnDestroy() {
        val callback = ej1()
        run(LifecycleDispatcher(callback, kj1(), t41(registry))); registry.currentState = STARTED
        assertTrue(callback.enabled)
        registry.currentState = CREATED
        assertFalse(callback.enabled || callback.removed)
        registry.currentState = DESTROYED
        assertTrue(callback.removed && registry.observerCount == 0)
    }

    class Annotated(val seen: ArrayList<String>) {
        @OnLifecycleEvent(Event.ON_START) fun started() { seen += "started" }
        @OnLifecycleEvent(Event.ON_ANY) fun any(o: LifecycleOwner, e: Event) { seen += "$e" }
    }

    @Test
    fun reflectiveObserverCallsHandlersForEventThenAny() {
        run(LifecycleDispatcher(Annotated(seen))); registry.currentState = STARTED
        assertEquals("[ON_CREATE, started, ON_START]", "$seen")
    }
}
