// Stands in for Compose's Android text input service (TextInputServiceAndroid: its queue of input
// commands and its current input session).
package unnamed

import java.util.concurrent.atomic.AtomicReference

enum class TextInputCommand { StartInput, StopInput, ShowKeyboard, HideKeyboard }

/** An input session the service opened. */
class TextInputSession

/** The command queue: records each command sent, in order. */
class InputCommands {
    @JvmField val sent = ArrayList<TextInputCommand>()

    fun send(command: TextInputCommand) {
        sent.add(command)
    }
}

class TextInputService {
    @JvmField val commands = InputCommands()
    @JvmField val session = AtomicReference<TextInputSession?>(null)
}

class InputSessionHost(@JvmField val textInput: TextInputService = TextInputService())
