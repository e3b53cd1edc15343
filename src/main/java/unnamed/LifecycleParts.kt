package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** LifecycleOwner as the files name it. */
interface q41 : LifecycleOwner

/** Lifecycle.Event as a Java enum that LifecycleDispatcher switches on (same constants, same order). */
enum class i41 { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_ANY }

/** LifecycleEventObserver: `f` is onStateChanged; added to a real Lifecycle it gets that Lifecycle's events. */
interface o41 : LifecycleEventObserver {
    fun f(owner: q41, event: i41)

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) =
        f(source as q41, i41.valueOf(event.name))
}

/** DefaultLifecycleObserver's onStart (c), onResume (e) and onStop (b). */
interface j00 {
    fun c(owner: q41) {}
    fun e(owner: q41) {}
    fun b(owner: q41) {}
}

/** The Lifecycle that an observer removes itself from (f = removeObserver). */
class t41(@JvmField val lifecycle: Lifecycle) {
    fun f(observer: o41) = lifecycle.removeObserver(observer)
}
