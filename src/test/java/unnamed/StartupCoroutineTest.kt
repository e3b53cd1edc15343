/*
 * Tests the snapshot observers of TextFieldSelectionState that switch its toolbar flag. observe
 * launches one observer, yields so it can register, runs the checks and then cancels it. change
 * applies an edit, publishes it, yields and returns the flag. startUp reacts to both selection and
 * text, observeTextChanges hides the toolbar on text changes after the first, and
 * observeTextToolbarVisibility shows it when collapsedness changes.
 */
package unnamed

import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class StartupCoroutineTest {
    // Text "abc", caret at 0; the toolbar starts shown.
    private val node = TextFieldSelectionState(TextFieldState("abc", 0L)).apply { toolbar = true }
    private val range = 2L // 0..2

    private suspend fun change(edit: TextFieldState.() -> Unit): Boolean {
        node.textFieldState.edit()
        // State written outside a composition reaches snapshot observers only after apply
        // notifications are sent.
        Snapshot.sendApplyNotifications()
        repeat(10) { yield() }
        return node.toolbar
    }

    private fun observe(body: suspend TextFieldSelectionState.() -> Unit, checks: suspend CoroutineScope.() -> Unit) = runBlocking {
        val job = launch { node.body() }
        repeat(10) { yield() }
        checks()
        job.cancelAndJoin()
    }

    @Test
    fun startUpObservesTextAndSelection() = observe({ startUp() }) {
        // A selection shows the toolbar, and a later text edit hides it.
        assertEquals(listOf(true, false), listOf(change { selectCharsIn(range) }, change { value = TextFieldCharSequence("abd", range) }))
    }

    @Test
    fun textChangesAfterTheFirstHideTheToolbar() = observe({ observeTextChanges() }) {
        assertEquals(true, node.toolbar)
        // Equal text "abc" given as a StringBuilder with a new selection keeps the toolbar shown.
        assertEquals(true, change { value = TextFieldCharSequence(StringBuilder("abc"), 1L) })
        assertEquals(false, change { value = TextFieldCharSequence("abcd", 1L) })
    }

    @Test
    fun selectionShowsTheToolbarOnlyWhenItsCollapsedStateChanges() = observe({ observeTextToolbarVisibility() }) {
        assertEquals(false, node.toolbar)
        assertEquals(true, change { selectCharsIn(range) })
        node.toolbar = false
        // With the toolbar reset to false, this selection leaves it hidden.
        assertEquals(false, change { selectCharsIn(3L) })
    }
}
