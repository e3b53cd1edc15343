/*
 * Suspend helpers here write back changed cache entries and report failures as a Result, and run
 * blocks under a priority guard. In the guard, a newcomer with equal or higher priority replaces
 * the current Mutation and cancels its job, and a lower one is refused. The winner then runs its
 * block under a lock and clears itself afterward. Another helper keeps a content observer
 * registered and emits the global animator duration scale for each signal received on a channel.
 */
package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.MutatePriority
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

internal suspend fun FileCache.loadFromCache(
    path: Uri,
    fileName: String
): Result<Unit> {
    // runCatching turns any Throwable from load or save into a failed Result, so an exception in
    // the first entry also skips the ".bin" entry.
    val result = runCatching<Unit> {
        // A null load skips this file; a loaded image is written back only when it changed.
        store.load(path, "$fileName")?.let { image ->
            if (image.changed) {
                store.save(image, "$fileName")
            }
        }
        store.load(path, "$fileName.bin")?.let { image ->
            if (image.changed) {
                store.save(image, "$fileName.bin")
            }
        }
    }
    result.exceptionOrNull()?.message
    return result
}

internal suspend fun <R> MutationGuard.mutate(
    priority: MutatePriority,
    context: CoroutineScope,
    block: suspend () -> R
): R {
    // Throws if the scope's context carries no Job, since the mutation's job is what a later
    // caller cancels.
    val coroutineId = context.coroutineContext[Job]!!
    val mutation = Mutation(priority, coroutineId)
    
    while (true) {
        val prev = current.get()
        // Equal priority counts as winning, so a second caller at the same priority displaces the
        // first.
        if (prev == null || mutation.priority >= prev.priority) {
            // A failed compareAndSet means another caller changed current in between, so the loop
            // rereads and decides again.
            if (current.compareAndSet(prev, mutation)) {
                prev?.job?.cancel()
                break
            }
        } else {
            // A lower-priority caller fails at once, without waiting for the lock.
            throw CancellationException("Current mutation had a higher priority")
        }
    }
    
    // The lock is taken only after registering, so the new block waits until the cancelled block's
    // finally has released it.
    lock.lock()
    try {
        try {
            return block()
        } finally {
            // Clear the current mutation only while it is still this one
            while (!current.compareAndSet(mutation, null) && current.get() === mutation);
        }
    } finally {
        lock.release(null)
    }
}

internal suspend fun <R> InterruptingMutationGuard.mutate(
    priority: MutatePriority,
    context: CoroutineScope,
    block: suspend () -> R
): R {
    val coroutineId = context.coroutineContext[Job]!!
    val mutation = Mutation(priority, coroutineId)
    tryMutateOrCancel(mutation)

    lock.lock()
    try {
        try {
            return block()
        } finally {
            // Clear the current mutation only while it is still this one
            while (!current.compareAndSet(mutation, null) && current.get() === mutation);
        }
    } finally {
        lock.release(null)
    }
}

internal suspend fun StreamCollector.emitAnimationScale(
    context: Context,
    contentResolver: ContentResolver,
    uri: Uri,
    observer: SettingChangeObserver,
    channel: Channel<Any?>
) {
    contentResolver.registerContentObserver(uri, false, observer)
    try {
        // Each signal from the observer re-reads the current scale
        val iterator = channel.iterator()
        while (iterator.hasNext()) {
            iterator.next()
            // Falls back to 1f when the setting is absent.
            val newAnimationDuration = Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            )
            emit(newAnimationDuration)
        }
    } finally {
        // Runs on completion or cancellation, so the observer is unregistered whichever way
        // collection ends.
        contentResolver.unregisterContentObserver(observer)
    }
}
