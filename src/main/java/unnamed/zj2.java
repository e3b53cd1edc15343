package unnamed;

import kotlin.coroutines.Continuation;

/** The suspend-lambda base under its minified names: s is create, u is invokeSuspend. */
public abstract class zj2 extends ContinuationBase {
    public zj2(int arity, Continuation<?> completion) {
        super(arity, completion);
    }

    public abstract Continuation<Object> s(Continuation<Object> completion, Object value);

    public abstract Object u(Object result);

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final Continuation create(Continuation completion, Object value) {
        return s((Continuation<Object>) completion, value);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        return u(result);
    }
}
