/*
 * Builds and keeps, per class, the table of its @OnLifecycleEvent methods grouped by event;
 * CallbackInfo later invokes those methods.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/** The per-class table of @OnLifecycleEvent handlers (the library's ClassesInfoCache is package-private). */
public final class ClassesInfoCache {
    public static final ClassesInfoCache sInstance = new ClassesInfoCache();
    /**
     * A plain HashMap with no locking. createInfo replaces any earlier entry for the same class.
     */
    public final HashMap<Class<?>, CallbackInfo> mCallbackMap = new HashMap<>();

    /** Builds and caches the handlers of a class from its declared methods (or the given ones). */
    public CallbackInfo createInfo(Class<?> type, Method[] declared) {
        CallbackInfo info = new CallbackInfo();
        // Unless declared is given, only methods declared on the class itself are scanned, so
        // inherited handlers are left out.
        for (Method method : declared != null ? declared : type.getDeclaredMethods()) {
            OnLifecycleEvent annotation = method.getAnnotation(OnLifecycleEvent.class);
            if (annotation == null) continue;
            // Lets private handler methods be invoked later.
            method.setAccessible(true);
            Lifecycle.Event event = annotation.value();
            // Within each event's list, methods keep the order of the array they were read from.
            info.mEventToHandlers.computeIfAbsent(event, e -> new ArrayList<>()).add(method);
        }
        mCallbackMap.put(type, info);
        return info;
    }
}
