/*
 * Checks that collecting a FileStore through ResultCollector runs its InitTask once and writes the
 * migrated text back to the file. It also checks that the CollectState handed to the task is
 * closed once initialization ends.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ResultCollectorTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun collectRunsTheInitTasksOnceThenClosesInitialization() = runBlocking {
        val file = dir.newFile().apply { writeText("v1") }
        var api: CollectState? = null
        val store = FileStore(file, listOf(InitTask { api = it; it.updateData { old -> "$old+migrated" } }))
        val data = ResultCollector(store, store).collect()
        // Hash of the payload, version 1, payload and file contents all reflect the single
        // migration from "v1".
        assertEquals(listOf("v1+migrated".hashCode(), 1, "v1+migrated", "v1+migrated"), listOf(data.hash, data.version, data.payload, file.readText()))
        assertNull(store.pending)
        // A second collect still reports version 1, so the task did not run again.
        assertEquals(1, ResultCollector(store, store).collect().version)
        // The CollectState kept from the task rejects later updates with IllegalStateException.
        assertEquals("IllegalStateException", runCatching { api!!.updateData { "late" } }.exceptionOrNull()!!.javaClass.simpleName)
    }
}
