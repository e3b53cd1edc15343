/*
 * A suspend lambda that moves a Dp animatable to targetValue, either snapping straight there or
 * animating its elevation from the interaction that the current value matches. invoke builds a
 * fresh copy through create and runs its first step. The state byte records which suspending call
 * is pending, so a resume only checks the result. param holds the elevation levels: it is read as
 * ButtonElevation for variant 0 and as CardElevation otherwise, and lastInteraction compares the
 * current value against them.
 */
package unnamed

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class FloatAnimateLambda(
    val animatable: AnimatedValue,
    val targetValue: Float,
    val useSpring: Boolean,
    val param: Any?,
    val interaction: Interaction?,
    completion: Continuation<Any?>?,
    val variant: Byte,
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * 0 before the first step, 1 while snapTo is pending, and 2 while animateElevation is pending.
     */
    var state: Byte = 0

    override fun invoke(scope: Any?, completion: Any?): Any? {
        val taskScope = scope as CoroutineScope
        val continuation = completion as Continuation<Any?>
        // Each invocation runs on a new instance, so one run's state byte is never reused by
        // another run.
        return (create(continuation, taskScope) as FloatAnimateLambda).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> =
        FloatAnimateLambda(animatable, targetValue, useSpring, param, interaction, completion, variant)

    override fun invokeSuspend(result: Any?): Any? {
        val outcome: Any? = Unit
        val suspended = COROUTINE_SUSPENDED
        when (state.toInt()) {
            0 -> {
                ResultChecks.throwOnFailure(result)
                // If the value is already at the target there is nothing to animate, so the lambda
                // finishes at once with Unit.
                if (Dp.areEqual((animatable.valueState.value as Dp).value, targetValue)) return outcome
                if (!useSpring) {
                    state = 1
                    // state is set before the call because a suspending snapTo resumes this lambda
                    // with state 1.
                    if (animatable.snapTo(this, Dp(targetValue)) !== suspended) return outcome
                    return suspended
                }
                // For example, if the current value equals levels.pressed, the animation starts
                // from a Press interaction; if it matches no level, it starts from null.
                val from = lastInteraction((animatable.valueState.value as Dp).value)
                state = 2
                if (ElevationAnimation.animateElevation(animatable, targetValue, from, interaction, this) !== suspended) {
                    return outcome
                }
                return suspended
            }
            // Both pending calls end the same way: a failure is rethrown, and otherwise the result
            // is Unit.
            1, 2 -> ResultChecks.throwOnFailure(result)
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        return outcome
    }

    // Picks the interaction the animation starts from, based on the current value.
    private fun lastInteraction(current: Float): Interaction? = when (variant.toInt()) {
        0 -> {
            // Variant 0 reads param as ButtonElevation; other variants read CardElevation. The
            // first matching check wins, and null means no level matched.
            val levels = param as ButtonElevation
            when {
                Dp.areEqual(current, levels.pressed) -> PressInteraction.Press(Offset.Zero)
                Dp.areEqual(current, levels.hovered) -> HoverInteraction.Enter()
                Dp.areEqual(current, levels.focused) -> FocusInteraction.Focus()
                else -> null
            }
        }
        else -> {
            val levels = param as CardElevation
            when {
                Dp.areEqual(current, levels.pressed) -> PressInteraction.Press(Offset.Zero)
                Dp.areEqual(current, levels.hovered) -> HoverInteraction.Enter()
                Dp.areEqual(current, levels.focused) -> FocusInteraction.Focus()
                // Only the card levels have a dragged level, and it is checked last.
                Dp.areEqual(current, levels.dragged) -> DragInteraction.Start()
                else -> null
            }
        }
    }
}
