// Stand-ins for Compose's text field host: the text input modifier node (TextInputNode: its text
// state and focus requests) and the text field's press controller (TextInputController).
package unnamed

open class TextInputNode(val textState: Any?) {
    var focusRequests = 0
    fun requestFocus() {
        focusRequests++
    }
}

class TextInputController {
    var pressState: Any? = null
    var pressedAt: Any? = null
    var tappedAt: Any? = null
}
