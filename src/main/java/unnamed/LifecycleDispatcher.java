package unnamed;

import java.util.HashMap;
import java.util.List;

/**
 * Lifecycle observer whose behavior is chosen by id. Branch 3 dispatches through the per-class hq
 * handler table.
 */
public final class LifecycleDispatcher implements o41 {
    public final byte id;
    public final Object target;
    public final Object extra;

    public LifecycleDispatcher(Object target) {
        id = 3;
        this.target = target;
        jq cache = jq.c;
        Class type = target.getClass();
        hq info = (hq) cache.a.get(type);
        // A class already in the cache reuses its hq; otherwise cache.a supplies one.
        extra = info == null ? cache.a(type, null) : info;
    }

    @Override
    public final void f(q41 owner, i41 event) {
        byte id = this.id;
        Object target = this.target;
        Object extra = this.extra;
        switch (id) {
            case 0:
                {
                    j00 observer = (j00) target;
                    switch (event) {
                        case ON_CREATE:
                        // These events call nothing on the observer but are still forwarded to
                        // next.
                        case ON_PAUSE:
                        case ON_DESTROY:
                            break;
                        case ON_START:
                            observer.c(owner);
                            break;
                        case ON_RESUME:
                            observer.e(owner);
                            break;
                        case ON_STOP:
                            observer.b(owner);
                            break;
                        case ON_ANY:
                            // ON_ANY is reported through df.k and is not forwarded.
                            df.k("ON_ANY must not been send by anybody");
                            return;
                        default:
                            df.r();
                            return;
                    }
                    o41 next = (o41) extra;
                    if (next != null) {
                        next.f(owner, event);
                    }
                    return;
                }
            case 1:
                // Acts only on ON_START and ignores every other event.
                if (event == i41.ON_START) {
                    ((t41) target).f(this);
                    ((y12) extra).l();
                }
                return;
            case 2:
                {
                    ej1 callback = (ej1) target;
                    switch (event) {
                        case ON_START:
                            callback.g(true);
                            break;
                        case ON_STOP:
                            callback.g(false);
                            break;
                        case ON_DESTROY:
                            // On destroy the callback is finished before this observer is passed
                            // to extra.f.
                            callback.e();
                            ((t41) extra).f(this);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            default:
                {
                    // Dispatch to the handlers for this event, then to those registered for any event
                    HashMap handlers = ((hq) extra).a;
                    hq.a((List) handlers.get(event), owner, event, target);
                    hq.a((List) handlers.get(i41.ON_ANY), owner, event, target);
                    return;
                }
        }
    }

    public LifecycleDispatcher(Object target, Object extra, byte id) {
        this.id = id;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Always selects branch 2. dispatcher is not stored.
     */
    public LifecycleDispatcher(ej1 target, kj1 dispatcher, t41 extra) {
        id = 2;
        this.target = target;
        this.extra = extra;
    }
}
