/*
 * Runs the action's execute in the caller's coroutine.
 */
package unnamed

suspend inline fun invokeAction(
    action: SuspendAction,
) {
    action.execute()
}
