package unnamed

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.MutatePriority
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import java.io.File
import java.util.concurrent.atomic.AtomicReference

// CacheCleaner: the cache folder of a download/import job, its tracker and listener.

sealed class JobState
object IdleState : JobState()
object RunningState : JobState()

/** The files a job is writing, and its state. */
class JobTracker {
    val pendingFiles: MutableList<File> = mutableListOf()
    val state = MutableStateFlow<Any?>(IdleState)
}

interface CacheListener {
    fun onCleared()
    fun onCompleted()
    fun onFailed()
}

/** StateFlowImpl.updateState: sets value when expected is null, else compares and sets. */
fun MutableStateFlow<Any?>.updateState(expected: Any?, value: Any?): Boolean =
    if (expected == null) true.also { this.value = value } else compareAndSet(expected, value)

/** A job's cache folder (directory), cleared one cleanup at a time under lock. */
class CacheHolder(folder: File, val listener: CacheListener) {
    val lock = Semaphore(1)
    val tracker = JobTracker()
    val directory = AtomicReference<Any?>(folder.path)

    /** Takes the lock and runs a CacheCleaner, which releases it. */
    suspend fun clean(keep: Boolean) {
        lock.acquire()
        CacheCleaner(this, keep)()
    }

    /** Deletes the folder's files; with keep, the pending files stay. */
    suspend fun clear(keep: Boolean) {
        val files = File(directory.get() as String).listFiles().orEmpty()
        for (file in files) {
            yield()
            if (!keep || file !in tracker.pendingFiles) file.delete()
        }
    }

    companion object {
        /** Removes the folder once it is left empty. */
        @JvmStatic
        fun finishCleanup(folder: File) {
            if (folder.listFiles()?.isEmpty() == true) folder.delete()
        }
    }
}

typealias AnimatedFloat = androidx.compose.animation.core.Animatable<Float, AnimationVector1D>
typealias AnimationCurve = AnimationSpec<Float>


// CacheLoadCoroutine: the Uri-backed file store of loadFromCache, Compose's MutatorMutex copies
// and the animation-scale observer.

/** Copies files from a folder Uri into cacheDir: c loads them and saves the changed ones. */
class v30(context: Context, cacheDir: File) {
    @JvmField val c = Store(context, cacheDir)

    /** b() tells whether the cached copy is missing or differs. */
    class Item(val bytes: ByteArray, val changed: Boolean) {
        fun b(): Boolean = changed
    }

    class Store(private val context: Context, private val cacheDir: File) {
        /** The file name under folder, or null when there is none. */
        suspend fun load(folder: Uri, name: String): Item? = withContext(Dispatchers.IO) {
            val uri = folder.buildUpon().appendPath(name).build()
            val bytes = try {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (e: java.io.FileNotFoundException) {
                null
            } ?: return@withContext null
            val cached = File(cacheDir, name)
            Item(bytes, !cached.exists() || !cached.readBytes().contentEquals(bytes))
        }

        suspend fun save(item: Item, name: String) = withContext(Dispatchers.IO) {
            File(cacheDir.apply { mkdirs() }, name).writeBytes(item.bytes)
        }
    }
}

typealias xf1 = MutatePriority

/** A mutator: its priority (a) and job (b). */
class dx0(@JvmField val a: xf1, @JvmField val b: Job?)
typealias ag1 = dx0

/** SuspendLock under CacheLoadCoroutine's names: suspend lock d(), unlock f(owner). */
typealias MutexLock = SuspendLock

/** Compose's MutatorMutex: the current mutator (a) and the mutex (b). */
class ex0 {
    @JvmField val a = AtomicReference<dx0?>(null)
    @JvmField val b = MutexLock()
}

/** A second MutatorMutex copy, whose a(mutator) installs the mutator, interrupting the current. */
class cg1 {
    @JvmField val a = AtomicReference<ag1?>(null)
    @JvmField val b = MutexLock()

    fun a(mutator: ag1) {
        while (true) {
            val old = a.get()
            if (old != null && mutator.a < old.a) throw java.util.concurrent.CancellationException("Current mutation had a higher priority")
            if (a.compareAndSet(old, mutator)) {
                old?.b?.cancel(MutationInterrupted("Mutation interrupted"))
                return
            }
        }
    }
}

/** A channel of change signals: w sends one without suspending. */
class em(@JvmField val channel: Channel<Any?> = Channel(Channel.CONFLATED)) {
    fun w(value: Any?) = channel.trySend(value)
}

/** The channel's iterator: b() awaits the next signal (false once closed), c() takes it. */
class zl(signals: em) {
    private val iterator = signals.channel.iterator()
    suspend fun b(): Boolean = iterator.hasNext()
    fun c(): Any? = iterator.next()
}

/** Signals channel on every change of the observed setting. */
class u03(@JvmField val channel: em, handler: Handler? = null) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        channel.w(kotlin.Unit)
    }
}
