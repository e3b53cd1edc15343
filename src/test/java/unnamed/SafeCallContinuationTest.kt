/*
 * Checks two kinds of SafeCallContinuation over a FileStore at version 3, invoked with a locked
 * flag. Kind 1 reads the file and reports version 7 when unlocked and the store's 3 when locked.
 * Kind 0 pairs the read result with the flag and turns a failed read into an ErrorResult that
 * follows the same version rule.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class SafeCallContinuationTest {
    @get:Rule val dir = TemporaryFolder()

    // The store at version 3 over a file holding text; each read is made with attempt (pre-lock version) 7.
    private fun store(file: java.io.File) = FileStore(file, null).apply { version = 3 }
    private fun read(kind: Int, store: FileStore, locked: Boolean) = runBlocking {
        suspendCoroutineUninterceptedOrReturn<Any?> { SafeCallContinuation(store, 7, null, kind.toByte()).invoke(locked, it) }
    }

    @Test
    fun kind1ReadsTheFileAtThePreLockOrCurrentVersion() {
        val store = store(dir.newFile().apply { writeText("lang=de") })
        // A direct fetch gives the text's hash, the store's version 3 and the text itself.
        val data = runBlocking { store.fetch(false) }
        assertEquals(listOf("lang=de".hashCode(), 3, "lang=de"), listOf(data.hash, data.version, data.payload))
        assertEquals(listOf(7, 3), listOf(false, true).map { (read(1, store, it) as ValueResult).version })
    }

    @Test
    fun kind0PairsTheStateWithLockedAndTurnsAFailureIntoAnError() {
        // The locked flag passed in comes back unchanged as the pair's second element.
        val (data, locked) = read(0, store(dir.newFile().apply { writeText("x") }), true) as Pair<*, *>
        assertEquals(listOf("x", true), listOf((data as ValueResult).payload, locked))
        // A folder stands where the file should be, so every read fails.
        val broken = store(dir.newFolder())
        assertEquals(listOf(7, 3), listOf(false, true).map { ((read(0, broken, it) as Pair<*, *>).first as ErrorResult).version })
    }
}
