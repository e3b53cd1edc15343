// Stand-in for Compose's text field host: the text field's press controller (TextInputController).
// The text input node (its text state and focus requests) is TextHost.kt's
// PlatformTextInputModifierNode.
package unnamed

class TextInputController {
    var pressState: Any? = null
    var pressedAt: Any? = null
    var tappedAt: Any? = null
}
