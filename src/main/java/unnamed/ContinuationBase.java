package unnamed;

import kotlin.coroutines.Continuation;

/**
 * The base of every hand-written coroutine frame: a suspend lambda (arity and completion, with
 * create and invokeSuspend) or the frame of a suspend method (completion only). ContinuationCore
 * resumes it.
 */
public abstract class ContinuationBase extends ContinuationCore {
    public ContinuationBase(int arity, Continuation<?> completion) {
        super(arity, completion);
    }

    public ContinuationBase(Continuation<?> completion) {
        this(0, completion);
    }

    // Raw types, so that Kotlin overrides may take and return Continuation<*> or Continuation<Any?>.
    @SuppressWarnings("rawtypes")
    public Continuation create(Continuation completion, Object value) {
        throw new UnsupportedOperationException("create(Continuation, Object) has not been overridden");
    }
}
