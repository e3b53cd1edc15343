/*
 * Tests that establishTextInputSession runs the session on the owner view, hands it instead to an
 * interceptor found in the composition locals, and refuses a detached node.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class TextInputSessionTest {
    /**
     * Carries the session's receiver out, since the session never returns.
     */
    private class Started(val scope: Any) : RuntimeException()

    private val owner = AndroidComposeView()
    private val session: suspend AndroidComposeView.() -> Nothing = { throw Started(this) }
    private fun node(interceptor: Any?) =
        PlatformTextInputModifierNode(owner, LayoutNode(CompositionLocalMap(mapOf(textInputSessionKey to interceptor)))).apply { node.isAttached = true }

    @Test
    fun sessionStartsOnTheOwnerUnlessIntercepted() {
        val started = assertThrows(Started::class.java) { runBlocking { node(null).establishTextInputSession(session) } }
        assertSame(owner, started.scope)
        val intercepted = node("interceptor")
        runBlocking { intercepted.establishTextInputSession(session) }
        // The interceptor took the session once and the session never ran, since nothing threw.
        assertEquals(1, intercepted.overrides)
        val detached = node(null).apply { node.isAttached = false }
        assertThrows(IllegalStateException::class.java) { runBlocking { detached.establishTextInputSession(session) } }
        // The empty map gives null for the key.
        assertEquals(null, androidx.compose.runtime.CompositionLocalMap.Empty[textInputSessionKey])
    }
}
