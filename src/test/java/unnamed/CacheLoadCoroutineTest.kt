/*
 * Robolectric tests for FileCache.loadFromCache, for the priority rules of MutationGuard and
 * InterruptingMutationGuard, and for emitAnimationScale. emitAnimationScale passes animator
 * duration scale changes on to a collector. Both guards run one shared scenario, so they must
 * agree on refusing and interrupting.
 */
package unnamed

import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.MutatePriority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.coroutines.Continuation

@RunWith(RobolectricTestRunner::class)
class CacheLoadCoroutineTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun loadFromCacheCopiesTheFileAndItsBinAndGivesFailuresAsResults() = runBlocking {
        val src = File(app.filesDir, "src").apply { mkdirs() }
        File(src, "d").writeText("words")
        File(src, "d.bin").writeText("index")
        val cache = File(app.cacheDir, "dicts")
        // Copies both d and its d.bin companion from the source folder into the cache directory.
        assertTrue(FileCache(app, cache).loadFromCache(Uri.fromFile(src), "d").isSuccess)
        assertEquals("words index", "${File(cache, "d").readText()} ${File(cache, "d.bin").readText()}")
        // Here the cache location is an existing plain file; loadFromCache returns a failure
        // instead of throwing.
        val blocked = File(app.filesDir, "plain").apply { writeText("") }
        assertTrue(FileCache(app, blocked).loadFromCache(Uri.fromFile(src), "d").isFailure)
    }

    /**
     * A UserInput mutation runs first and suspends. A Default mutation is then refused with a
     * message. A PreventUserInput mutation runs, returns 2 and leaves the first one cancelled.
     */
    private fun mutexRefusesWeakerAndInterruptsCurrent(mutate: suspend (MutatePriority, CoroutineScope, suspend () -> Any?) -> Any?) =
        runBlocking {
            supervisorScope {
                // UNDISPATCHED makes this the current mutation before the following lines run.
                val first = async(start = UNDISPATCHED) { mutate(MutatePriority.UserInput, this) { awaitCancellation() } }
                val refused = runCatching { mutate(MutatePriority.Default, this) { 1 } }.exceptionOrNull()
                assertEquals("Current mutation had a higher priority", refused?.message)
                assertEquals(2, mutate(MutatePriority.PreventUserInput, this) { 2 })
                assertTrue(first.isCancelled)
            }
        }

    @Test
    fun guardMutate() {
        val mutex = MutationGuard()
        mutexRefusesWeakerAndInterruptsCurrent { p, s, b -> mutex.mutate(p, s, b) }
    }

    @Test
    fun interruptingGuardMutate() {
        val mutex = InterruptingMutationGuard()
        mutexRefusesWeakerAndInterruptsCurrent { p, s, b -> mutex.mutate(p, s, b) }
    }

    @Test
    fun animationScaleIsEmittedOnEveryChangeUntilCancelled() = runBlocking {
        val resolver = app.contentResolver
        val uri = Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE)
        val observer = SettingChangeObserver()
        val seen = mutableListOf<Any?>()
        // Records each value and returns the add result directly, so emit never suspends.
        val collector = object : StreamCollector {
            override fun emit(value: Any?, cont: Continuation<Any?>): Any? = seen.add(value)
        }
        val job = launch { collector.emitAnimationScale(app, resolver, uri, observer, observer.channel) }
        // The yield lets the collector register its observer before the setting changes, and the
        // second yield lets it emit 0.5.
        yield()
        Settings.Global.putFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0.5f)
        yield()
        assertEquals(listOf(0.5f), seen)
        assertTrue(observer in shadowOf(resolver).getContentObservers(uri))
        // Cancelling and joining must also unregister the observer, as the final assert checks.
        job.cancel()
        job.join()
        assertTrue(shadowOf(resolver).getContentObservers(uri).isEmpty())
    }
}
