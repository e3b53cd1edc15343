// Stand-in for the text field's editor state (the Compose UI host's text input): the text and
// selection it holds, a sync counter and the listener told of changes.
package unnamed

import kotlin.coroutines.Continuation

class EditorState(var textHolder: EditorText, var changeListener: ChangeListener? = null) {
    var syncCount = 0

    fun syncState() {
        syncCount++
    }
}

class EditorText(var text: CharSequence, var selection: Long) {
    fun snapshot(): EditorText = EditorText(text, selection)
}

fun interface ChangeListener {
    fun onChanged(text: CharSequence, selection: Long, completion: Continuation<Any?>): Any?
}
