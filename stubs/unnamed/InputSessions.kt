// Stands in for Compose's Android text input service (TextInputServiceAndroid: its queue of input
// commands and its current input session) and for PopupLayout, the view of a Compose popup that
// follows its host view on screen (CoroutineBody kinds 3 and 4).
package unnamed

import android.view.View
import java.util.concurrent.atomic.AtomicReference

enum class TextInputCommand { StartInput, StopInput, ShowKeyboard, HideKeyboard }

/** An input session the service opened. */
class InputSession

/** The command queue: records each command sent, in order. */
class InputCommands {
    @JvmField val sent = ArrayList<TextInputCommand>()

    fun send(command: TextInputCommand) {
        sent.add(command)
    }
}

class TextInputService {
    @JvmField val commands = InputCommands()
    @JvmField val session = AtomicReference<InputSession?>(null)
}

class InputSessionHost(@JvmField val textInput: TextInputService = TextInputService())

/** PopupLayout: the screen location it last saw of its host view; updatePosition moves the window. */
class PopupView(@JvmField val hostView: View) {
    @JvmField val locationOnScreen = IntArray(2)
    var isAttachedToWindow = true
    var positionUpdates = 0

    fun updatePosition() {
        positionUpdates++
    }
}
