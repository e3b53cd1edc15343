/*
 * Tests CacheHolder.clean on a temp directory, with a listener that logs its callbacks, and tests
 * ToggleAnimation driven by a frame clock. One test runs clean(true) and then clean(false); the
 * other cancels clean(true) while it runs. Both check that the holder's lock gets its permit back.
 */
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

// Robolectric although no Android class is used: run outside it, the coroutines cancelled here leave
// android.os.Build failed to initialize, and the Robolectric tests that run after fail.
@RunWith(RobolectricTestRunner::class)
class CacheCleanerTest {
    private val dir = Files.createTempDirectory("cache").toFile()
    private val calls = mutableListOf<String>()
    /**
     * Each callback appends its name, so calls shows which callbacks fired and in what order.
     */
    private val holder = CacheHolder(dir, object : CacheListener {
        override fun onCleared() { calls += "cleared" }
        override fun onCompleted() { calls += "completed" }
        override fun onFailed() { calls += "failed" }
    })

    @Test
    fun clearKeepsPendingFilesUntrackedAndGoesIdle() = runBlocking {
        File(dir, "old").writeText("x")
        holder.tracker.pendingFiles += File(dir, "part").apply { writeText("p") }
        holder.tracker.state.value = RunningState
        // clean(true) removes old but keeps the file listed in pendingFiles. It then empties that
        // list and leaves the state IdleState.
        holder.clean(true)
        assertEquals(listOf("part"), dir.list()!!.toList())
        assertEquals(0, holder.tracker.pendingFiles.size)
        assertSame(IdleState, holder.tracker.state.value)
        holder.clean(false)
        // After both calls, only cleared then completed were reported, and the directory ends up
        // empty.
        assertEquals(listOf("cleared", "completed"), calls)
        assertEquals(0, dir.list()!!.size)
        assertEquals(1, holder.lock.availablePermits)
    }

    @Test
    fun cancelledCleanupDeletesOnlyFilesThatAppearedSinceTheStart() = runBlocking {
        File(dir, "old").writeText("x")
        // UNDISPATCHED runs clean up to its first suspension, so the files below are created after
        // it has started.
        val job = launch(start = UNDISPATCHED) { holder.clean(true) }
        holder.tracker.pendingFiles += File(dir, "part").apply { writeText("p") }
        File(dir, "new").writeText("n")
        // Cancelling deletes part and new, which appeared after the start, and leaves old; no
        // listener callback fires.
        job.cancelAndJoin()
        assertEquals(listOf("old"), dir.list()!!.toList())
        assertEquals(0, calls.size)
        assertEquals(1, holder.lock.availablePermits)
    }

    @Test
    fun toggleAnimatesToTheEndThenCallsBack() = runBlocking {
        val clock = BroadcastFrameClock()
        // Sends a frame about every 16 ms so animations can advance; it is cancelled at the end so
        // that runBlocking can return.
        val frames = launch { while (true) { clock.sendFrame(System.nanoTime()); delay(16) } }
        val animation = Animatable(0f)
        var seen = -1f
        // The callback reads the value when it is called; seeing 1f shows it ran only after the 50
        // ms tween had reached its target.
        withContext(clock) { ToggleAnimation(animation, true, tween(50), Callback(mutableStateOf({ seen = animation.value })))() }
        assertEquals(1f, seen)
        // snap() jumps straight back to 0, and the callback sees that value.
        withContext(clock) { ToggleAnimation(animation, false, snap(), Callback(mutableStateOf({ seen = animation.value })))() }
        assertEquals(0f, seen)
        frames.cancel()
    }
}
