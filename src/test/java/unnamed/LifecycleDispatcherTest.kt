/*
 * Drives LifecycleDispatcher variants through a LifecycleRegistry, moving its state and recording
 * what each observer saw. The variants are a default observer with a next observer, a saved-state
 * recreator that waits for start, a back callback tied to the lifecycle, and a reflective observer
 * driven by OnLifecycleEvent annotations.
 */
package unnamed

import androidx.lifecycle.*
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.Lifecycle.State.*
import org.junit.Assert.*
import org.junit.Test

class LifecycleDispatcherTest {
    /**
     * createUnsafe skips the main-thread check, so state changes work in a plain JVM test.
     */
    private val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry.createUnsafe(this) }
    private val registry = owner.lifecycle as LifecycleRegistry
    private val seen = ArrayList<String>()

    private fun run(observer: LifecycleEventObserver) = registry.addObserver(observer)

    @Test
    fun defaultObserverGetsStartResumeStopAndNextGetsAll() {
        val next = LifecycleEventObserver { _, event -> seen += "$event" }
        val d = LifecycleDispatcher(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) { seen += "start" }
            override fun onResume(owner: LifecycleOwner) { seen += "resume" }
            override fun onStop(owner: LifecycleOwner) { seen += "stop" }
        }, next, 0)
        // Rising to RESUMED sends ON_CREATE, ON_START and ON_RESUME. Dropping to CREATED sends
        // ON_PAUSE and ON_STOP.
        run(d); registry.currentState = RESUMED; registry.currentState = CREATED
        // For each event, the default observer's method runs before the next observer. ON_PAUSE
        // has no handler here, so it appears alone.
        assertEquals("[ON_CREATE, start, ON_START, resume, ON_RESUME, ON_PAUSE, stop, ON_STOP]", "$seen")
        // Passing ON_ANY directly is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { d.onStateChanged(owner, Event.ON_ANY) }
    }

    @Test
    fun recreatorWaitsForStartThenRemovesItself() {
        val saved = SavedStateRegistry()
        run(LifecycleDispatcher(registry, saved, 1)); registry.currentState = CREATED
        assertFalse(saved.recreatorPending)
        registry.currentState = STARTED
        // At STARTED, the recreator is marked pending and the dispatcher removes itself.
        assertTrue(saved.recreatorPending && registry.observerCount == 0)
    }

    @Test
    fun backCallbackEnabledWhileStartedRemovedOnDestroy() {
        val callback = BackCallbackEntry()
        run(LifecycleDispatcher(callback, OnBackPressedDispatcherOwner(), registry)); registry.currentState = STARTED
        assertTrue(callback.enabled)
        registry.currentState = CREATED
        // CREATED disables the callback but keeps it. Only DESTROYED removes both the callback and
        // the observer.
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
        // For ON_START, the specific handler runs before the ON_ANY handler. ON_CREATE reaches
        // only the ON_ANY handler.
        assertEquals("[ON_CREATE, started, ON_START]", "$seen")
    }
}
