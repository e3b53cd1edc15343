/*
 * Base for suspend lambdas written by hand on ContinuationCore. It passes arity and completion to
 * the superclass and declares a create that subclasses must override to build the instance that
 * actually runs.
 */
package unnamed;

import kotlin.coroutines.Continuation;

/**
 * The base of a hand-written suspend lambda: its arity and completion, create(completion, value)
 * for the instance that runs, and invokeSuspend. ContinuationCore resumes it.
 */
public abstract class SuspendLambdaBase extends ContinuationCore {
    public SuspendLambdaBase(int arity, Continuation<?> completion) {
        super(arity, completion);
    }

    // Raw types, so that Kotlin overrides may take and return Continuation<*> or Continuation<Any?>.
    @SuppressWarnings("rawtypes")
    public Continuation create(Continuation completion, Object value) {
        throw new UnsupportedOperationException("create(Continuation, Object) has not been overridden");
    }
}
