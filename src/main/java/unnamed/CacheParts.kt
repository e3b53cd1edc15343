/*
 * The cache folder of a job, and a file copy read from a folder Uri. CacheHolder lets one cleanup
 * run at a time through a one-permit semaphore. clean takes the permit and hands over to
 * CacheCleaner, which gives it back. clear deletes the folder's files, sparing the tracked pending
 * files when keep is set. FileCache.Store reads a named file under a folder Uri, notes whether the
 * local copy is missing or different, and writes the bytes back on save. InterruptingMutationGuard
 * installs a new mutation by compare-and-set, and SettingChangeObserver turns content changes into
 * conflated channel signals.
 */
package unnamed

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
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
    // One permit, so a second clean waits until the first cleaner has finished.
    val lock = Semaphore(1)
    val tracker = JobTracker()
    // Holds the folder path as a String. clear casts it back, so a value of any other type fails
    // there.
    val directory = AtomicReference<Any?>(folder.path)

    /** Takes the lock and runs a CacheCleaner, which releases it. */
    suspend fun clean(keep: Boolean) {
        lock.acquire()
        CacheCleaner(this, keep)()
    }

    /** Deletes the folder's files; with keep, the pending files stay. */
    suspend fun clear(keep: Boolean) {
        // A missing folder gives an empty list, and clearing it does nothing.
        val files = File(directory.get() as String).listFiles().orEmpty()
        for (file in files) {
            // yield between files lets other coroutines run, and lets a cancelled job stop
            // partway, leaving the later files in place.
            yield()
            // Without keep, every file is deleted. With keep, only the files found in pendingFiles
            // by File equality stay.
            if (!keep || file !in tracker.pendingFiles) file.delete()
        }
    }

    companion object {
        /** Removes the folder once it is left empty. */
        @JvmStatic
        fun finishCleanup(folder: File) {
            // A folder that is missing or still holds files is left alone.
            if (folder.listFiles()?.isEmpty() == true) folder.delete()
        }
    }
}



// CacheLoadCoroutine: the Uri-backed file store of loadFromCache, Compose's MutatorMutex copies
// and the animation-scale observer.

/** Copies files from a folder Uri into cacheDir: store loads them and saves the changed ones. */
class FileCache(context: Context, cacheDir: File) {
    @JvmField val store = Store(context, cacheDir)

    /** changed tells whether the cached copy is missing or differs. */
    class Item(val bytes: ByteArray, val changed: Boolean)

    class Store(private val context: Context, private val cacheDir: File) {
        /** The file name under folder, or null when there is none. */
        suspend fun load(folder: Uri, name: String): Item? = withContext(Dispatchers.IO) {
            // appendPath encodes the name as one path segment, so a slash in the name does not add
            // a level.
            val uri = folder.buildUpon().appendPath(name).build()
            val bytes = try {
                // A null stream returns null from the whole block, just as FileNotFoundException
                // does.
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            } catch (e: FileNotFoundException) {
                null
            } ?: return@withContext null
            val cached = File(cacheDir, name)
            // changed is true when there is no local copy or its bytes differ. The comparison
            // reads the whole cached file.
            Item(bytes, !cached.exists() || !cached.readBytes().contentEquals(bytes))
        }

        suspend fun save(item: Item, name: String) = withContext(Dispatchers.IO) {
            // mkdirs runs first so a removed cache folder is made again. The write replaces any
            // earlier copy.
            File(cacheDir.apply { mkdirs() }, name).writeBytes(item.bytes)
        }
    }
}

/** A second MutatorMutex copy: tryMutateOrCancel installs the mutator, interrupting the current one. */
class InterruptingMutationGuard : MutationGuard() {
    fun tryMutateOrCancel(mutator: Mutation) {
        while (true) {
            val old = current.get()
            // Equal priority replaces: a new Default mutation cancels a running Default one. A
            // UserInput mutation cannot replace a PreventUserInput one.
            if (old != null && mutator.priority < old.priority) throw CancellationException("Current mutation had a higher priority")
            // If another caller changed current in between, the loop reads it again and retries.
            if (current.compareAndSet(old, mutator)) {
                // The old job is cancelled only once the new mutator is in place.
                old?.job?.cancel(MutationInterrupted("Mutation interrupted"))
                return
            }
        }
    }
}

/** Signals channel (conflated) on every change of the observed setting. */
class SettingChangeObserver(
    @JvmField val channel: Channel<Any?> = Channel(Channel.CONFLATED),
    handler: Handler? = null,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // trySend does not block. A conflated channel keeps only the latest signal, so several
        // changes before one receive count as one.
        channel.trySend(Unit)
    }
}

/** ToggleAnimation's onFinished: run calls the current function held in state. */
class Callback(@JvmField val state: State<Any?>) {
    /**
     * The function is read on each run, so the latest one held in state is called. The cast throws
     * if state holds anything else.
     */
    @Suppress("UNCHECKED_CAST")
    fun run() {
        (state.value as () -> Any?)()
    }
}
