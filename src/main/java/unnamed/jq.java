package unnamed;

import androidx.lifecycle.OnLifecycleEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The per-class table of @OnLifecycleEvent handlers (the library's ClassesInfoCache is package-private). */
public final class jq {
    public static final jq c = new jq();
    public final HashMap<Class<?>, hq> a = new HashMap<>();

    /** Builds and caches the handlers of a class from its declared methods (or the given ones). */
    public hq a(Class<?> type, Method[] declared) {
        hq info = new hq();
        for (Method method : declared != null ? declared : type.getDeclaredMethods()) {
            OnLifecycleEvent annotation = method.getAnnotation(OnLifecycleEvent.class);
            if (annotation == null) continue;
            method.setAccessible(true);
            i41 event = i41.valueOf(annotation.value().name());
            ((List<Method>) info.a.computeIfAbsent(event, e -> new ArrayList<Method>())).add(method);
        }
        a.put(type, info);
        return info;
    }
}
