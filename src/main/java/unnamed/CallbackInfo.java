/*
 * Holds one class's lifecycle handler methods, grouped by event, and calls them by reflection when
 * an event arrives. ClassesInfoCache fills the map, and invokeMethodsForEvent takes one event's
 * list and invokes each handler on the observer.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/** One class's @OnLifecycleEvent handlers by event (the library's ClassesInfoCache.CallbackInfo). */
public final class CallbackInfo {
    /**
     * An event with no handlers has no key, so a lookup gives null, which invokeMethodsForEvent
     * accepts.
     */
    public final HashMap<Lifecycle.Event, List<Method>> mEventToHandlers = new HashMap<>();

    /** Calls each handler on target with no argument, the owner, or the owner and the event. */
    public static void invokeMethodsForEvent(List handlers, LifecycleOwner owner, Lifecycle.Event event, Object target) {
        // A null list means the event has no handlers.
        if (handlers == null) return;
        for (Object handler : handlers) {
            Method method = (Method) handler;
            try {
                // The parameter count picks the arguments: 0 gets none, 1 gets the owner, and any
                // other count gets the owner and the event.
                switch (method.getParameterCount()) {
                    case 0: method.invoke(target); break;
                    case 1: method.invoke(target, owner); break;
                    default: method.invoke(target, owner, event);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                // The handler's own exception becomes the cause. A throw stops the remaining
                // handlers in the list.
                throw new RuntimeException("Failed to call observer method", e.getCause());
            }
        }
    }
}
