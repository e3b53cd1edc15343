/*
 * Routes Android lifecycle events to one of four behaviours picked by a byte id. The behaviours
 * are forwarding to a DefaultLifecycleObserver plus an optional second observer, a one-shot
 * saved-state action on start, enabling and tearing down a back callback entry, or invoking the
 * handler lists of a CallbackInfo. Each constructor fixes id, target and extra, and onStateChanged
 * reads all three on every event without changing them. Branches 1 and 2 unregister this same
 * instance from a Lifecycle, so the removal only has an effect when this instance is the
 * registered observer.
 */
package unnamed;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import java.util.HashMap;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/**
 * Lifecycle observer whose behavior is chosen by id. Branch 3 dispatches through the per-class
 * CallbackInfo handler table.
 */
public final class LifecycleDispatcher implements LifecycleEventObserver {
    /**
     * Value 0 sends events to a DefaultLifecycleObserver, 1 runs a saved-state action on start and
     * 2 drives a back callback entry. Any other value, including the 3 set by the one-argument
     * constructor, uses the CallbackInfo handler table.
     */
    public final byte id;
    public final Object target;
    public final Object extra;

    /**
     * target must not be null, since its runtime class is the key into the shared cache's callback
     * map; the resulting CallbackInfo is kept in extra.
     */
    public LifecycleDispatcher(Object target) {
        id = 3;
        this.target = target;
        ClassesInfoCache cache = ClassesInfoCache.sInstance;
        Class type = target.getClass();
        CallbackInfo info = cache.mCallbackMap.get(type);
        // A class already in the cache reuses its CallbackInfo; otherwise createInfo supplies one.
        extra = info == null ? cache.createInfo(type, null) : info;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        byte id = this.id;
        Object target = this.target;
        Object extra = this.extra;
        switch (id) {
            case 0:
                {
                    DefaultLifecycleObserver observer = (DefaultLifecycleObserver) target;
                    // ON_CREATE, ON_PAUSE and ON_DESTROY reach no observer method here but still
                    // fall through to the forwarding step below.
                    switch (event) {
                        case ON_CREATE:
                        case ON_PAUSE:
                        case ON_DESTROY:
                            break;
                        case ON_START:
                            observer.onStart(owner);
                            break;
                        case ON_RESUME:
                            observer.onResume(owner);
                            break;
                        case ON_STOP:
                            observer.onStop(owner);
                            break;
                        case ON_ANY:
                            // ON_ANY is reported through Intrinsics.throwIllegalArgument and is not forwarded.
                            Intrinsics.throwIllegalArgument("ON_ANY must not been send by anybody");
                            return;
                        default:
                            Failures.noMatchingBranch();
                            return;
                    }
                    // Only events that reached a break get here, so the optional second observer
                    // in extra sees the six state events but never ON_ANY.
                    LifecycleEventObserver next = (LifecycleEventObserver) extra;
                    if (next != null) {
                        next.onStateChanged(owner, event);
                    }
                    return;
                }
            case 1:
                // Only ON_START acts, and this observer is removed first, so the saved-state
                // action runs once even if the lifecycle starts again.
                if (event == Lifecycle.Event.ON_START) {
                    ((Lifecycle) target).removeObserver(this);
                    ((SavedStateRegistry) extra).runOnNextRecreation();
                }
                return;
            case 2:
                {
                    BackCallbackEntry callback = (BackCallbackEntry) target;
                    // The entry is enabled only between ON_START and ON_STOP, and on ON_DESTROY it
                    // is removed for good.
                    switch (event) {
                        case ON_START:
                            callback.setEnabled(true);
                            break;
                        case ON_STOP:
                            callback.setEnabled(false);
                            break;
                        case ON_DESTROY:
                            // On destroy the callback is finished before this observer is passed
                            // to extra.removeObserver.
                            callback.remove();
                            ((Lifecycle) extra).removeObserver(this);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            default:
                {
                    // Dispatch to the handlers for this event, then to those registered for any event
                    HashMap handlers = ((CallbackInfo) extra).mEventToHandlers;
                    CallbackInfo.invokeMethodsForEvent((List) handlers.get(event), owner, event, target);
                    CallbackInfo.invokeMethodsForEvent((List) handlers.get(Lifecycle.Event.ON_ANY), owner, event, target);
                    return;
                }
        }
    }

    /**
     * Stores the three values as given with no type check; an id paired with the wrong target or
     * extra types fails with ClassCastException only when onStateChanged runs.
     */
    public LifecycleDispatcher(Object target, Object extra, byte id) {
        this.id = id;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Fixes id 2, so onStateChanged treats target as the back callback entry and extra as the
     * Lifecycle it unregisters from on ON_DESTROY.
     */
    public LifecycleDispatcher(BackCallbackEntry target, OnBackPressedDispatcherOwner dispatcher, Lifecycle extra) {
        id = 2;
        this.target = target;
        this.extra = extra;
    }
}
