/*
 * Indexes one dictionary file. It checks the file exists, reads its info, runs the import on the
 * IO dispatcher, and returns an IndexResult with the word count and a name. Failures come back as
 * error IndexResults.
 */
package unnamed

import android.os.SystemClock

import com.example.research.R

import java.io.File
import java.util.Objects
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend inline fun indexDictionary(
    filePath: String,
    originalUriString: String,
    context: MainViewModel,
    onComplete: ResultCallback,
    onProgress: ResultCallback,
    onError: ResultCallback
): IndexResult {
    val file = File(filePath)
    val startTime = SystemClock.elapsedRealtime()

    try {
        if (!file.exists()) {
            return IndexResult("Dictionary file not found: $filePath")
        }

        // originalUriString is wrapped as a File and passed to the import as its file argument.
        val uri = File(originalUriString)
        val extractionResult = MainViewModel.readDictionaryInfo(filePath)

        // Runs the stream import on the IO dispatcher, off the caller's dispatcher.
        val wordCount = withContext(Dispatchers.IO) {
            context.loadDictionaryFile(filePath, uri, onComplete, onProgress, onError)
        }

        // Fall back to the file name when the dictionary carries no name
        var mode = extractionResult.name
        if (mode.isEmpty()) {
            // For example, an empty name with file "en.dict" gives "en".
            mode = file.nameWithoutExtension
        }

        return IndexResult(wordCount, mode, "", false)
    } catch (e: CancellationException) {
        throw e // let coroutine cancellation propagate
    } catch (e: OutOfMemoryError) {
        val elapsed = SystemClock.elapsedRealtime() - startTime
        context.memoryCache.trimMemory(80)
        val store = context.indexRepository.store
        synchronized(store) {
            store.cache.clear()
        }

        val errorMessage =
            context.application.getString(R.string.error_indexing_failed_with_message, "out of memory")
        return IndexResult(Objects.requireNonNull(errorMessage))
    } catch (e: Exception) {
        val elapsed = SystemClock.elapsedRealtime() - startTime

        // Only the first 20 characters of the message are shown, and a null message gives an empty
        // string.
        val errorMessage = context.application.getString(
            R.string.error_indexing_failed_with_message, (e.message ?: "").take(
                20
            )
        )
        return IndexResult(Objects.requireNonNull(errorMessage))
    }
}
