/*
 * Base for the frames of suspend methods: hands its completion to ContinuationCore with arity 0.
 */
package unnamed;

import kotlin.coroutines.Continuation;

/** The base of a hand-written frame of a suspend function: its completion. ContinuationCore resumes it. */
public abstract class ContinuationBase extends ContinuationCore {
    public ContinuationBase(Continuation<?> completion) {
        super(0, completion);
    }
}
