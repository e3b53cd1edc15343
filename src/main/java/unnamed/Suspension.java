/*
 * A suspend function written by hand with one step: invoke hands a value to downstream.emit and,
 * if emit suspends, is entered again later with the same ResultTrampoline frame to finish. The
 * frame's state records the step reached. Its sign bit marks a call that resumes that frame rather
 * than starting a new one.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * A collector step whose suspend invoke hands a value on to downstream. Its frame is a
 * ResultTrampoline, re-entered with the sign bit of state set after a suspension.
 */
public class Suspension {
    public final StreamCollector downstream;

    public Suspension(StreamCollector downstream) {
        this.downstream = downstream;
    }

    public Object invoke(Object value, ContinuationBase completion) {
        ResultTrampoline frame;
        // A frame is reused only if it belongs to this instance and carries the sign bit;
        // subtracting MIN_VALUE clears that bit, so a state of MIN_VALUE+1 becomes 1.
        if (completion instanceof ResultTrampoline
                && ((ResultTrampoline) completion).owner == this
                && (((ResultTrampoline) completion).state & Integer.MIN_VALUE) != 0) {
            frame = (ResultTrampoline) completion;
            frame.state -= Integer.MIN_VALUE;
        } else {
            frame = new ResultTrampoline(this, completion);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (frame.state) {
            case 0:
                // state is set before emit so that a resume after a suspension lands in case 1 and
                // does not emit a second time.
                frame.state = 1;
                if (downstream.emit(value, frame) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                // Rethrows a failure delivered on resume; a success carries no needed value, since
                // the result is always Unit.
                ResultKt.throwOnFailure(frame.input);
                break;
            default:
                Intrinsics.throwIllegalState("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}
