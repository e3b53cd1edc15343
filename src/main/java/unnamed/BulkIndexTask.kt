/*
 * Supports dictionary indexing and search with four top-level helpers. checkPendingItems reads
 * repository download and load state to return a Boolean for the enabled entries.
 * loadDictionaryFile streams one file into the repository. indexMatches converts search matches
 * concurrently. addTokens queues tokens the store resolves so the view model can add them.
 */
package unnamed

import android.net.Uri

import androidx.lifecycle.viewModelScope

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Returns true early in three cases: nothing is enabled, nothing is downloadable, or every
 * downloadable entry counts as downloaded under the first key. Any non-cancellation exception also
 * yields true.
 */
suspend fun checkPendingItems(
    items: List<DictionaryEntry>, repository: IndexRepository, storeUri: Uri, concatOps: List<*>
): Boolean {
    return try {
        val pendingItems = items.filter { it.enabled }
        if (pendingItems.isEmpty()) return true

        val mutex = Keys.primary()
        val activeSessions = Keys.secondary()

        // Fetched once and shared by both all-checks below.
        val downloadedUrls = repository.fetchDownloaded(storeUri, concatOps)

        val filteredItems = pendingItems.filter { item -> DictionaryEntry.isDownloadable(item.path) }
        if (filteredItems.isEmpty()) return true

        if (filteredItems.all { item -> IndexRepository.isDownloaded(downloadedUrls, item, mutex) }) {
            return true
        }

        // When every entry counts as downloaded under the second key, the result is true only if
        // no entry is AVAILABLE under the first key.
        if (filteredItems.all { item -> IndexRepository.isDownloaded(downloadedUrls, item, activeSessions) }) {
            filteredItems.none { item -> repository.getState(item, mutex) == LoadState.AVAILABLE }
        } else {
            // Otherwise an entry blocks a true result when its first-key state has ordinal 0, or
            // ordinal 1 with second-key AVAILABLE. For example, ordinal 1 and AVAILABLE gives
            // false. Ordinal 2 never blocks.
            filteredItems.none { item ->
                when (repository.getState(item, mutex).ordinal) {
                    0 -> true
                    1 -> repository.getState(item, activeSessions) == LoadState.AVAILABLE
                    2 -> false
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so the generic catch cannot turn cancellation into true.
        throw e
    } catch (e: Exception) {
        e.message
        true
    }
}

/**
 * use closes the stream even if the import throws. Progress is routed through updateProgress and
 * status through updateStatus keyed by filePath. The import's count is returned.
 */
suspend inline fun MainViewModel.loadDictionaryFile(
    filePath: String,
    file: File,
    onComplete: ResultCallback,
    onProgress: ResultCallback,
    onError: ResultCallback
): Int {
    val inputStream = MainViewModel.openDictionaryStream(filePath)
    return inputStream.use { stream ->
        indexRepository.importDictionary(
            stream,
            file,
            { onComplete.update(it) },
            { updateProgress(onProgress, it) },
            { onError.update(it) },
            { updateStatus(filePath, it) }
        )
    }
}

suspend fun indexMatches(
    scope: CoroutineScope,
    matches: List<SearchMatch>,
    effectiveSearchText: String,
    isReverseSearch: Boolean,
    newParagraphProcessed: AtomicInteger,
    lastProcessed: AtomicInteger,
    totalResultsFound: AtomicLong
): List<SearchResultItem> =
    matches.map { line ->
        scope.async {
            // Each match converts in its own async. awaitAll keeps input order, and null results
            // are dropped.
            line.toResultItem(
                effectiveSearchText,
                isReverseSearch,
                newParagraphProcessed,
                lastProcessed,
                totalResultsFound
            )
        }
    }.awaitAll().filterNotNull()

suspend inline fun addTokens(
    viewModel: MainViewModel,
    tokens: List<String>
) {
    val pending = ArrayList<String>()
    for (token in tokens) {
        val processed = token.trim()

        // Blank tokens and tokens over 2048 characters are skipped.
        if (processed.isEmpty() || processed.length > 2048) continue

        val normalized = DictionaryEntry.normalize(processed)
        // A normalized key already pending makes add return false, so duplicates are skipped. The
        // key is removed again on WordMissing or an exception, letting a later call retry.
        if (!viewModel.pendingKeys.add(normalized)) continue

        try {
            when (viewModel.store.resolve(processed)) {
                is WordFound -> pending.add(processed)
                is WordMissing -> viewModel.pendingKeys.remove(normalized)
            }
        } catch (e: Exception) {
            viewModel.pendingKeys.remove(normalized)
        }
    }
    if (pending.isNotEmpty()) {
        // Launched in viewModelScope, so this call returns without waiting for the words to be
        // added.
        viewModel.viewModelScope.launch { viewModel.addWords(pending) }
    }
}
