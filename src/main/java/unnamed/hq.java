package unnamed;

import androidx.lifecycle.Lifecycle;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/** One class's @OnLifecycleEvent handlers by event (the library's CallbackInfo). */
public final class hq {
    public final HashMap<i41, List<Method>> a = new HashMap<>();

    /** Calls each handler on target with no argument, the owner, or the owner and the event. */
    public static void a(List handlers, q41 owner, i41 event, Object target) {
        if (handlers == null) return;
        for (Object handler : handlers) {
            Method method = (Method) handler;
            try {
                switch (method.getParameterCount()) {
                    case 0: method.invoke(target); break;
                    case 1: method.invoke(target, owner); break;
                    default: method.invoke(target, owner, Lifecycle.Event.valueOf(event.name()));
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Failed to call observer method", e.getCause());
            }
        }
    }
}
