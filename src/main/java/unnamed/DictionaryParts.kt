/*
 * Dictionary data types and helpers. DictionaryEntry describes one list entry and derives its
 * index id from its path. The companion object classifies paths and normalizes words. Lookup
 * results use either WordFound or WordMissing. SearchMatch turns a raw full-text match into a
 * SearchResultItem and updates three shared atomic counters: matches processed, the highest line
 * position reached, and matches kept.
 */
package unnamed

import kotlinx.serialization.Serializable
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

// The app's dictionary data, read off the call sites of DictionaryRepository, BulkIndexTask and DictionaryIndexTask.

/** A dictionary of the list: [path] is a local file or a download URL. */
@Serializable
data class DictionaryEntry(val name: String, val path: String, val enabled: Boolean = true) {
    /** The id of its index: the name of the file that its import was given, File(path). */
    val indexId: String get() = File(path).nameWithoutExtension

    companion object {
        fun isDownloadable(path: String): Boolean = path.startsWith("https://") || path.startsWith("http://")

        /**
         * For example, "  Apple " becomes "apple". Locale.ROOT keeps lowercasing the same on every
         * device locale.
         */
        fun normalize(word: String): String = word.trim().lowercase(Locale.ROOT)
    }
}

/** An imported dictionary source (its name and the Uri it came from). */
@Serializable
data class DictionaryItem(val name: String, val uri: String)

data class DictionarySettings(val moved: Boolean, val won: Boolean, val been: Boolean, val tried: Boolean = true)

data class DictionaryInfo(val name: String)

data class IndexResult(val wordCount: Int, val name: String, val error: String = "", val flag: Boolean = false) {
    /**
     * Builds a result that carries only an error, with a word count of 0.
     */
    constructor(error: String) : this(0, "", error)
}

/**
 * A callback that receives an update value of any type.
 */
fun interface ResultCallback {
    fun update(value: Any?)
}

/** The two files of a dictionary: the dictionary itself and its ".bin" companion. */
object Keys {
    fun primary(): String = ""
    fun secondary(): String = ".bin"
}

/** checkPendingItems reads these by ordinal: 0 needs work, 1 needs work when the secondary file is AVAILABLE, 2 does not. */
enum class LoadState { AVAILABLE, DOWNLOADED, UNAVAILABLE }

/**
 * A word lookup ends in exactly one of two cases: WordFound with a term and its text, or
 * WordMissing.
 */
sealed class WordLookup
class WordFound(val term: String, val text: String) : WordLookup()
object WordMissing : WordLookup()

data class SearchResultItem(val term: String, val text: String)

/** A raw full-text match of line [position]: a reverse search looks in the text, a forward search in the term. */
data class SearchMatch(val term: String, val text: String, val position: Int) {
    /**
     * The counters may be shared by concurrent callers; every call counts as processed, whether or
     * not the match is kept.
     */
    fun toResultItem(searchText: String, isReverse: Boolean, processed: AtomicInteger, lastProcessed: AtomicInteger, found: AtomicLong): SearchResultItem? {
        processed.incrementAndGet()
        // Keeps the highest position seen, atomically: with positions 5 and then 3, it stays 5.
        lastProcessed.accumulateAndGet(position, ::maxOf)
        // The match is case-insensitive, on the text for a reverse search and on the term
        // otherwise; a miss returns null and leaves found alone.
        if (!(if (isReverse) text else term).contains(searchText, ignoreCase = true)) return null
        found.incrementAndGet()
        return SearchResultItem(term, text)
    }
}
