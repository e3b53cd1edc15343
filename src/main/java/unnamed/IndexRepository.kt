/*
 * Builds and searches on-disk dictionary indexes. importDictionary parses tab-separated text, then
 * merges and sorts the entries, and IndexMonitor writes them as one binary .idx file per
 * dictionary. resolve finds a word by binary search in each index and caches the answer.
 * HeaderCache keeps each index's entry count. It is cleared when an index is rewritten or memory
 * is trimmed, and refilled lazily on the next seek. The repository also reports which dictionary
 * files are present in a folder or in the dictionaries directory.
 */
package unnamed

import android.content.ComponentCallbacks2
import android.net.Uri
import android.provider.DocumentsContract
import com.example.research.ReSearchApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import java.io.Closeable
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/**
 * The app-wide index and search repository (ReSearchApplication.getIndexRepository()). It writes the
 * index files that [monitor] reads.
 */
class IndexRepository(val application: ReSearchApplication) {
    val memoryCache = HeaderCache()
    val monitor = IndexMonitor(File(application.filesDir, "indexes"), memoryCache)

    /** The search cache: word lookups, written under the lock of this object. */
    val store = SearchCache()

    /** The scope that runs the repository's actions (an IndexState). */
    var state: Any? = IndexState(SupervisorJob() + Dispatchers.Default)

    /**
     * Reads a dictionary of one entry a line, "term<TAB>text" (blank lines and "#" lines are
     * skipped), merges the texts of equal terms, sorts, and writes the index of [file]'s name.
     */
    fun importDictionary(
        stream: InputStream, file: File, onComplete: (Any?) -> Unit, onProgress: (Any?) -> Unit,
        onError: (Any?) -> Unit, onStatus: (String) -> Unit,
    ): Int {
        onStatus("Parsing file")
        val parsed = ArrayList<IndexEntry>()
        stream.bufferedReader().lineSequence().forEachIndexed { i, line ->
            val tab = line.indexOf('\t')
            when {
                line.isBlank() || line.startsWith("#") -> {}
                // A tab at position 0 means an empty term, so it is reported like a missing tab;
                // either way the line is skipped and parsing goes on.
                tab <= 0 -> onError("Line ${i + 1} has no tab")
                else -> if (parsed.add(IndexEntry(line.substring(0, tab).trim(), line.substring(tab + 1))) && parsed.size % 1000 == 0) onProgress(parsed.size)
            }
        }
        // An input with no usable line throws IllegalArgumentException here, before anything is
        // written, so an existing index of that name stays as it was.
        require(parsed.isNotEmpty()) { "No entries in ${file.name}" }
        onStatus("Merging batches")
        // Terms that are equal after lowercasing become one entry that keeps the first spelling
        // and joins the texts in file order, e.g. lines Cat with A and cat with B give Cat with
        // text A, a newline, B.
        val merged = parsed.groupBy { it.term.lowercase(Locale.ROOT) }.map { (_, same) -> IndexEntry(same[0].term, same.joinToString("\n") { it.text }) }
        onStatus("Sorting index")
        // Sorting by the same lowercased key that seek compares against keeps its binary search
        // valid.
        val sorted = merged.sortedBy { it.term.lowercase(Locale.ROOT) }
        onStatus("Writing final index")
        monitor.write(file.nameWithoutExtension, sorted)
        onComplete(sorted.size)
        return sorted.size
    }

    /** Exact lookup of a word in every index, cached in [store]. */
    suspend fun resolve(word: String): WordLookup {
        val key = DictionaryEntry.normalize(word)
        // A cached hit or miss returns without opening any file; the lock covers only the map
        // access, so two first lookups of one word can both scan and store the same answer.
        synchronized(store) { store.cache[key] }?.let { return it as WordLookup }
        // Indexes are tried in sorted id order, and the first whose first scanned entry from the
        // seek cursor has exactly the key as its term wins; a term that differs only in case is
        // not a hit.
        val hit = monitor.ids().firstNotNullOfOrNull { id ->
            PageScanner(monitor, id, monitor.seek(id, key), 1).scan().firstOrNull()?.entry?.takeIf { it.term == key }
        }
        // Misses are cached as well, so a word absent from every index is not searched again while
        // its cache entry lasts.
        val lookup = if (hit == null) WordMissing else WordFound(hit.term, hit.text)
        synchronized(store) { store.cache[key] = lookup }
        return lookup
    }

    /** The file names in the folder (a file: Uri or a document tree), followed by [ops]. */
    suspend fun fetchDownloaded(folder: Uri, ops: List<*>): Collection<*> = withContext(Dispatchers.IO) {
        // A file: Uri is listed directly; any other Uri is read as a document tree. A null listing
        // or cursor gives no names.
        val names = if (folder.scheme == "file") File(folder.path!!).list()?.toList().orEmpty()
        else application.contentResolver.query(
            DocumentsContract.buildChildDocumentsUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder)),
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null,
        )?.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }.orEmpty()
        names + ops
    }

    /** DOWNLOADED when the file is in the dictionaries folder, else AVAILABLE for a download URL. */
    fun getState(entry: DictionaryEntry, key: String): LoadState = when {
        // The file check comes first, so a present file is DOWNLOADED even when its path is also
        // downloadable.
        File(application.getDictionaryRepository().dictionaryDir, fileName(entry, key)).exists() -> LoadState.DOWNLOADED
        DictionaryEntry.isDownloadable(entry.path) -> LoadState.AVAILABLE
        else -> LoadState.UNAVAILABLE
    }

    companion object {
        /**
         * The last path segment with key appended, e.g. path a/b/en and key -1 give en-1.
         */
        fun fileName(entry: DictionaryEntry, key: String) = entry.path.substringAfterLast('/') + key

        fun isDownloaded(downloaded: Collection<*>, entry: DictionaryEntry, key: String) = fileName(entry, key) in downloaded
    }
}

open class IndexState(override val coroutineContext: CoroutineContext) : CoroutineScope

class SearchCache {
    val cache = HashMap<String, Any?>()
}

/** The index headers read so far, by dictionary id. */
class HeaderCache : ConcurrentHashMap<String, IndexHeader>() {
    /**
     * If two callers race, both may run read, and the header stored first is the one kept.
     */
    fun load(id: String, read: () -> IndexHeader): IndexHeader = getOrPut(id, read)

    fun trimMemory(level: Int) {
        // Only at TRIM_MEMORY_BACKGROUND or higher is the cache dropped; the headers are read
        // again on demand.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) clear()
    }
}

data class IndexHeader(val entryCount: Int)
class IndexFile(val raf: RandomAccessFile) : Closeable by raf
data class IndexEntry(val term: String, val text: String)
data class PageCursor(val index: Int, val offset: Long, val prefix: String)
data class PageResult(val entry: IndexEntry, val next: PageCursor?)

/**
 * Reads the index files `<dir>/<id>.idx`: an Int entry count, one Long offset per entry, then the
 * entries sorted by lowercased term, each a term and a text (Int byte length + UTF-8 bytes).
 */
class IndexMonitor(val dir: File, val headerCache: HeaderCache) {
    fun ids(): List<String> = dir.list()?.filter { it.endsWith(".idx") }?.map { it.removeSuffix(".idx") }?.sorted().orEmpty()

    fun readHeader(id: String) = openFile(id).use { IndexHeader(it.raf.readInt()) }

    fun openFile(id: String) = IndexFile(RandomAccessFile(File(dir, "$id.idx"), "r"))

    /** Reads the entry at the file's position. */
    fun readEntry(file: IndexFile, header: IndexHeader) = IndexEntry(readString(file.raf), readString(file.raf))

    /** The cursor of the first entry whose lowercased term is not below [prefix]. */
    fun seek(id: String, prefix: String): PageCursor {
        val count = headerCache.load(id) { readHeader(id) }.entryCount
        // The local offset reads entry i's position from the table right after the 4-byte count,
        // at 4 + 8i.
        return openFile(id).use { file ->
            fun offset(i: Int): Long = file.raf.run { seek(4L + 8L * i); readLong() }
            var lo = 0
            var hi = count
            while (lo < hi) {
                // ushr keeps the midpoint correct even if lo + hi overflows Int.
                val mid = (lo + hi) ushr 1
                file.raf.seek(offset(mid))
                // This is a lower-bound search: for terms apple, bear, cat and prefix b it ends at
                // index 1. A prefix above every term gives count, with the file length as its
                // offset.
                if (readString(file.raf).lowercase(Locale.ROOT) < prefix) lo = mid + 1 else hi = mid
            }
            PageCursor(lo, if (lo < count) offset(lo) else file.raf.length(), prefix)
        }
    }

    fun write(id: String, entries: List<IndexEntry>) {
        dir.mkdirs()
        val bytes = entries.map { it.term.toByteArray() to it.text.toByteArray() }
        val temp = File(dir, "$id.tmp")
        DataOutputStream(temp.outputStream().buffered()).use { out ->
            out.writeInt(entries.size)
            // Entry data starts after the header, and each entry takes two 4-byte lengths plus its
            // bytes; for a with xy, then b with z, the offsets are 20 and 31.
            var offset = 4L + 8L * entries.size
            for ((term, text) in bytes) out.writeLong(offset).also { offset += 8 + term.size + text.size }
            for ((term, text) in bytes) for (b in listOf(term, text)) out.writeInt(b.size).also { out.write(b) }
        }
        // The data goes to a .tmp file that is renamed over the .idx only after it is fully
        // written; a failed rename throws IllegalStateException.
        check(temp.renameTo(File(dir, "$id.idx"))) { "Cannot write the index of $id" }
        // Dropping the cached header makes the next seek read the new entry count.
        headerCache.remove(id)
    }

    private fun readString(raf: RandomAccessFile) = String(ByteArray(raf.readInt()).also { raf.readFully(it) })
}
