/*
 * Downloads a list of records concurrently into a folder. downloadAll starts one async
 * DownloadLimiterCoroutine for each record and passes it shared atomics for total size, chunk
 * count and bytes. It then waits for all of them and returns the total size. read streams a
 * record's address on the IO dispatcher and reports progress per chunk through FetchCallback.
 * write stores the bytes under the record's id. fetch and consume wrap read and write for callers
 * that pass their continuation explicitly.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.Continuation

/** One download: its id and the address it is read from. */
data class SourceRecord(val id: String, val url: String)

/** A fetched download: its record and bytes. */
class FetchedItem(val record: SourceRecord, val bytes: ByteArray) {
    /**
     * The number of bytes fetched.
     */
    val size: Int get() = bytes.size
}

/**
 * fraction runs from 0 to 1 for the download with the given id.
 */
fun interface ProgressListener {
    fun onProgress(id: String, fraction: Float)
}

/** kotlinx's Semaphore, acquired with the continuation passed by hand. */
class Permits(permits: Int) {
    /**
     * Permits are shared by every record of this limiter.
     */
    @JvmField val semaphore = Semaphore(permits)

    /**
     * Suspends until a permit is free; each successful acquire must be balanced by one release.
     */
    fun acquire(completion: Continuation<Any?>): Any? = callSuspend(completion) { semaphore.acquire() }

    /**
     * Returns one permit to the semaphore.
     */
    fun release() = semaphore.release()
}

/** The byte progress of one fetch: counts the chunk, adds its bytes and reports the fraction read. */
class FetchCallback(
    val limiter: DownloadLimiter,
    val record: SourceRecord,
    val fetchCounter: AtomicInteger,
    val fetchProgress: AtomicLong,
    val kind: Byte,
) {
    /**
     * read is the running byte count of this fetch, and total is the content length.
     */
    fun onChunk(bytes: Int, read: Long, total: Long) {
        fetchCounter.incrementAndGet()
        // The counter and progress may be shared by several fetches, so they sum chunks and bytes
        // across all of them.
        fetchProgress.addAndGet(bytes.toLong())
        // An unknown length is -1, so no fraction is reported. Otherwise 8192 of 16384 bytes
        // reports 0.5.
        if (total > 0) limiter.progressListener?.onProgress(record.id, read.toFloat() / total)
    }
}

/**
 * Downloads records into folder, at most permits at a time: each record's fetch runs in a
 * DownloadLimiterCoroutine under the permits.
 */
class DownloadLimiter(permits: Int, val folder: File, @JvmField var progressListener: ProgressListener? = null) {
    /**
     * Built from the permit count given to the constructor.
     */
    @JvmField val permits = Permits(permits)

    /** Downloads every record; returns the total size of the fetched items. */
    suspend fun downloadAll(records: List<SourceRecord>, onSuccess: () -> Unit): Int {
        // Shared by every record's coroutine, so their sizes add up in one total.
        val totalSize = AtomicInteger()
        val counter = AtomicInteger()
        val progress = AtomicLong()
        val success = object : Function0<Any?> { override fun invoke(): Any? = onSuccess() }
        // If any record's coroutine fails, coroutineScope cancels the others and rethrows that
        // failure.
        coroutineScope {
            records.map {
                async(block = DownloadLimiterCoroutine(this@DownloadLimiter, it, success, totalSize, counter, progress, null).asSuspend<Any?>())
            }.awaitAll()
        }
        // Read only after awaitAll, so every coroutine's additions are included.
        return totalSize.get()
    }

    /** Reads the record's address; an IO failure gives FetchFailure. */
    suspend fun read(record: SourceRecord, callback: FetchCallback): FetchResult = withContext(Dispatchers.IO) {
        try {
            // A malformed address throws MalformedURLException, a subclass of IOException, so it
            // also ends as FetchFailure.
            val connection = URL(record.url).openConnection()
            val total = connection.contentLengthLong
            val out = ByteArrayOutputStream()
            connection.getInputStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    // Checks cancellation before each chunk. The CancellationException it throws
                    // is not an IOException, so it propagates rather than becoming a FetchFailure.
                    ensureActive()
                    val n = input.read(buffer)
                    // read returns -1 at the end of the stream.
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    callback.onChunk(n, out.size().toLong(), total)
                }
            }
            FetchSuccess(FetchedItem(record, out.toByteArray()))
        } catch (e: IOException) {
            // Falls back to the exception's text when it has no message.
            FetchFailure(e.message ?: e.toString())
        }
    }

    /**
     * Returns the FetchResult, or COROUTINE_SUSPENDED while the read runs on the IO dispatcher.
     */
    fun fetch(record: SourceRecord, callback: FetchCallback, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { read(record, callback) }

    /** Writes the item into folder under its record's id. */
    suspend fun write(item: FetchedItem) = withContext(Dispatchers.IO) {
        // The folder is created first if needed. An existing file with the same id is overwritten.
        File(folder.apply { mkdirs() }, item.record.id).writeBytes(item.bytes)
    }

    /**
     * Returns the write's result, or COROUTINE_SUSPENDED while it runs on the IO dispatcher.
     */
    fun consume(item: FetchedItem, completion: Continuation<Any?>): Any? = callSuspend(completion) { write(item) }
}
