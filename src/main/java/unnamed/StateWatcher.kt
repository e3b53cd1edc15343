/*
 * Tracks the press interactions emitted to it and mirrors the result onto a model: either the
 * press still held, or whether any press is down. The same class also serves as a three-argument
 * callback that records a press on a TextInputController. What ref and owner must be depends on
 * variant, so each variant has to be paired with its own Ref and owner type.
 */
package unnamed

import androidx.compose.foundation.interaction.PressInteraction
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/**
 * Watches a node's press interactions. Variant 4 keeps the current press in a Ref.ObjectRef and
 * shows it in QueueModel.press; variant 12 counts presses in a Ref.IntRef and sets GridModel.pressed.
 * As a text field's onPress (invoke) it keeps where the press went down, on the text state (ref),
 * in the TextInputController (owner).
 */
class StateWatcher(val ref: Any?, val owner: Any, val variant: Byte) : StreamCollector, Function3<Any?, Any?, Any?, Any?> {
    constructor(textState: Any?, controller: TextInputController, completion: Continuation<Any?>?) : this(textState, controller, 0)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        (owner as TextInputController).pressState = ref
        // p1 and p3 are ignored; only the second argument is kept as the press position.
        owner.pressedAt = p2
        return Unit
    }

    override fun emit(value: Any?, completion: Continuation<Any?>): Any? {
        if (variant.toInt() == 4) {
            val last = ref as Ref.ObjectRef<Any?>
            // A Release or Cancel of some other press leaves the current one alone; for example,
            // Press A then Press B then Release A keeps B.
            when (value) {
                is PressInteraction.Press -> last.element = value
                is PressInteraction.Release -> if (value.press === last.element) last.element = null
                is PressInteraction.Cancel -> if (value.press === last.element) last.element = null
            }
            (owner as QueueModel).press = last.element
        } else {
            val count = ref as Ref.IntRef
            // Example: Press, Press, Release leaves the count at 1, so pressed stays true until
            // the second press also ends.
            when (value) {
                is PressInteraction.Press -> count.element++
                is PressInteraction.Release, is PressInteraction.Cancel -> count.element--
            }
            (owner as GridModel).pressed = count.element > 0
        }
        // Returns Unit directly, so emit never suspends.
        return Unit
    }
}
