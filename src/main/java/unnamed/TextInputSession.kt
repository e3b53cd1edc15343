/*
 * Starts a platform text input session for a modifier node. After it checks that the node is
 * attached, it reads textInputSessionKey from the layout node's composition locals and either runs
 * the session on the owner view or calls onTextInputOverride.
 */
package unnamed

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val textInputSessionKey: ProvidableCompositionLocal<Any?> = staticCompositionLocalOf(LocalDefault(16))

internal suspend fun PlatformTextInputModifierNode.establishTextInputSession(session: suspend AndroidComposeView.() -> Nothing) {
    if (!node.isAttached) {
        error("establishTextInputSession called from an unattached node")
    }
    val owner = requireOwner()
    val localMap = requireLayoutNode().compositionLocalMap as CompositionLocalMap
    // The owner only starts the session when no value is provided under the key.
    if (localMap[textInputSessionKey] == null) {
        startSessionOnOwner(owner, session)
    } else {
        onTextInputOverride()
    }
}

internal suspend fun startSessionOnOwner(owner: Owner, session: suspend AndroidComposeView.() -> Nothing) {
    // The cast throws ClassCastException when the owner is not an AndroidComposeView.
    @Suppress("NAME_SHADOWING")
    val owner = owner as AndroidComposeView
    owner.textInputSession(session)
}
