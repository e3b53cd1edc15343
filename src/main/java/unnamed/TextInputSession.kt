package unnamed

val textInputSessionKey: LocalKey = LocalKey(LocalDefault(16), 1)

internal suspend fun TextInputNode.establishTextInputSession(session: suspend TextInputOwnerView.() -> Nothing) {
    // Calling this from an unattached node throws rather than starting a session.
    if (!node.isAttached) {
        throwIllegalStateException("establishTextInputSession called from an unattached node")
    }
    val owner = requireTextInputOwner()
    val localMap = requireLayoutNode().localMap as LocalValueMap
    // The owner only starts the session when no value is provided under the key.
    if (localMap.nearestAncestor(textInputSessionKey) == null) {
        restartTextInput(owner, session)
    } else {
        onTextInputOverride()
    }
}

internal suspend fun restartTextInput(owner: TextInputOwner, session: suspend TextInputOwnerView.() -> Nothing) {
    @Suppress("NAME_SHADOWING")
    val owner = owner as TextInputOwnerView
    owner.textInputSession(session)
}
