package unnamed

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.Settings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun v30.loadFromCache(
    path: Uri,
    fileName: String
): Result<Unit> {
    // A throw from any load or save ends the block, so the ".bin" pair is skipped and the caller
    // gets the failure.
    val result = runCatching<Unit> {
        // A null load skips this file; a loaded image is written back only when b() is true.
        c.load(path, "$fileName")?.let { image ->
            if (image.b()) {
                c.save(image, "$fileName")
            }
        }
        c.load(path, "$fileName.bin")?.let { image ->
            if (image.b()) {
                c.save(image, "$fileName.bin")
            }
        }
    }
    result.exceptionOrNull()?.message
    // Failures come back inside the Result rather than being thrown.
    return result
}

internal suspend fun <R> ex0.mutate(
    priority: xf1,
    context: CoroutineScope,
    block: suspend () -> R
): R {
    // Throws if the scope carries no Job.
    val coroutineId = context.coroutineContext[Job]!!
    val mutation = dx0(priority, coroutineId)
    
    while (true) {
        val prev = a.get()
        // An equal or higher priority displaces the current mutation; a lower one is rejected
        // before block runs.
        if (prev == null || mutation.a >= prev.a) {
            // A failed swap means another mutation got in first, so the loop re-reads and compares
            // again.
            if (a.compareAndSet(prev, mutation)) {
                // The displaced mutation is cancelled only after this one holds the slot.
                prev?.b?.cancel()
                break
            }
        } else {
            throw CancellationException("Current mutation had a higher priority")
        }
    }
    
    b.d()
    try {
        try {
            return block()
        } finally {
            // Clear the current mutation only while it is still this one
            while (!a.compareAndSet(mutation, null) && a.get() === mutation);
        }
    } finally {
        // Runs even when block throws or is cancelled.
        b.f(null)
    }
}

internal suspend fun <R> cg1.mutate(
    priority: xf1,
    context: CoroutineScope,
    block: suspend () -> R
): R {
    val coroutineId = context.coroutineContext[Job]!!
    val mutation = ag1(priority, coroutineId)
    a(mutation)

    b.d()
    try {
        try {
            return block()
        } finally {
            // Clear the current mutation only while it is still this one
            while (!a.compareAndSet(mutation, null) && a.get() === mutation);
        }
    } finally {
        b.f(null)
    }
}

internal suspend fun bi0.emitAnimationScale(
    context: Context,
    contentResolver: ContentResolver,
    uri: Uri,
    observer: u03,
    channel: em
) {
    // Registered before the loop so no change is missed; the finally unregisters it on every exit,
    // cancellation included.
    contentResolver.registerContentObserver(uri, false, observer)
    try {
        // Each signal from the observer re-reads the current scale
        val iterator = zl(channel)
        while (iterator.b()) {
            iterator.c()
            // Falls back to 1f when the setting is absent.
            val newAnimationDuration = Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            )
            o(newAnimationDuration)
        }
    } finally {
        contentResolver.unregisterContentObserver(observer)
    }
}
