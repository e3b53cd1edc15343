/*
 * Clears a cache through CacheHolder, reports the outcome to its listener and releases the cache
 * lock in a finally block. A snapshot of file names taken first lets a cancelled run with keep
 * delete files added in the meantime. ToggleAnimation animates a float to 1 or 0, then runs a
 * callback.
 */
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import java.io.File
import java.util.concurrent.CancellationException

class CacheCleaner(
    private val cache: CacheHolder,
    private val keep: Boolean
) {
    suspend operator fun invoke() {
        val lock = cache.lock
        val listener = cache.listener
        val tracker = cache.tracker
        val folder = File(cache.directory.get() as String)
        // Only names are kept, and a null from listFiles gives an empty set, so at cancellation
        // every file then present counts as new. Example: before {a, b} and after {a, b, c}
        // deletes only c.
        val before = folder.listFiles()?.map { it.name }?.toSet() ?: emptySet()

        try {
            try {
                cache.clear(keep)
                // With keep, the tracker's pending list is emptied and its state reset to
                // IdleState before onCleared. Without keep, only onCompleted is called.
                if (keep) {
                    val pending = tracker.pendingFiles
                    pending.toList()
                    pending.clear()
                    tracker.state.updateState(null, IdleState)
                    listener.onCleared()
                } else {
                    listener.onCompleted()
                }
            } catch (cancel: CancellationException) {
                cleanupUntracked(folder, before)
                CacheHolder.finishCleanup(folder)
                throw cancel
            } catch (exception: Exception) {
                listener.onFailed()
            }
        } finally {
            lock.release()
        }
    }

    // Removes pending files and any file created in the folder since the start
    private fun cleanupUntracked(folder: File?, before: Set<String>) {
        // All removal is skipped when keep is false.
        if (keep) {
            val pending = cache.tracker.pendingFiles
            val files = pending.toList()
            pending.clear()
            for (file in files) {
                try {
                    if (file.exists()) {
                        file.delete()
                    }
                } catch (_: Exception) {
                }
            }
            if (folder != null) {
                try {
                    folder.listFiles()?.forEach { child ->
                        if (child.name !in before) {
                            try {
                                child.delete()
                            } catch (_: Exception) {
                            }
                        }
                    }
                } catch (_: Exception) {
                }
            }
        }
    }
}

class ToggleAnimation(
    private val animation: Animatable<Float, AnimationVector1D>,
    private val visible: Boolean,
    private val spec: AnimationSpec<Float>,
    private val onFinished: Callback
) {
    /**
     * If animateTo is cancelled it throws, so onFinished runs only after the animation ends
     * normally.
     */
    suspend operator fun invoke() {
        animation.animateTo(if (visible) 1.0f else 0.0f, spec)
        onFinished.run()
    }
}
