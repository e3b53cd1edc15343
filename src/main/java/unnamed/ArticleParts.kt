/*
 * The loading pipeline of the article screen, and helpers that import the files of a folder.
 * ArticleViewModel.load starts an ArticleLoadCoroutine in viewModelScope. The blocks below serve
 * that coroutine: one fetches through ArticleFetcher on its dispatcher, one parses the text into
 * paragraphs, and one saves the items to a cache file. The model's state flow carries the loading,
 * loaded or error state. Folder entries are listed as FeedEntry values in name order, filtered by
 * key, and copied into the dictionaries folder. MutationGuard pairs a compare-and-set slot for the
 * current mutation with a coroutine mutex.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.MutatePriority
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.research.ReSearchApplication
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// The article screen (ArticleLoadCoroutine variant 2) and the folder entries of variant 0.

data class ArticleRef(val id: String, val title: String, val category: String, val section: String, val page: Int)

sealed class ArticleUiState
data class ArticleLoading(val id: String) : ArticleUiState()
data class ArticleLoaded(val id: String, val items: List<*>, val title: String, val category: String) : ArticleUiState()
data class ArticleError(val id: String, val message: String) : ArticleUiState()

/** What a fetch gives: the value (article text, or a FetchedItem for downloads) or a message. */
sealed class FetchResult
data class FetchSuccess(val value: Any?) : FetchResult()
data class FetchFailure(val message: String) : FetchResult()

/**
 * Reads articles over HTTP from the address in the setting [ADDRESS_KEY] (app preferences
 * "settings"), on its own IO dispatcher.
 */
class ArticleFetcher(private val context: Context, val dispatcher: CoroutineDispatcher = Dispatchers.IO) {
    val address: String
        get() = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(ADDRESS_KEY, null) ?: DEFAULT_ADDRESS

    /** The article of ref at <address>/category/section/page. */
    suspend fun fetch(ref: ArticleRef): FetchResult = try {
        // For category "news", section "world" and page 3 the link is news/world/3, which read
        // places under the address.
        read("${ref.category}/${ref.section}/${ref.page}")?.let { FetchSuccess(it) }
            ?: FetchFailure("Article not found")
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops. Any other exception becomes a
        // FetchFailure with its message, or with its toString when the message is null.
        if (e is CancellationException) throw e
        FetchFailure(e.message ?: e.toString())
    }

    /** The text at link (relative links are read under the address), or null when there is none. */
    suspend fun read(link: String): String? = withContext(dispatcher) {
        // A link that has a scheme is used as it is. Otherwise slashes at the end of the address
        // are trimmed, so exactly one slash separates it from the link.
        val url = if (link.contains("://")) link else address.trimEnd('/') + "/" + link
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // HttpURLConnection throws FileNotFoundException for a not-found response, and that
            // becomes null below. Other I/O errors go on to fetch.
            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (e: FileNotFoundException) {
            null
        } finally {
            // Runs after success and failure alike.
            connection.disconnect()
        }
    }

    fun loadArticle(link: String, timestamp: Long, feedId: Any?, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { read(link) }

    companion object {
        const val ADDRESS_KEY = "article_address"
        const val DEFAULT_ADDRESS = "http://localhost:8080/articles"
    }
}

/** The article screen: its state, the parsed articles cached by key (50 at most) and the fetcher. */
class ArticleViewModel(
    application: Application,
    @JvmField val fetcher: ArticleFetcher = ArticleFetcher(application),
) : ViewModel() {
    @JvmField val appContext: Context = application
    @JvmField val state = MutableStateFlow<ArticleUiState?>(null)
    @JvmField val cache = LinkedHashMap<String, List<*>>()

    /**
     * Each call starts a new job and does not cancel earlier loads; the returned Job is the
     * caller's way to cancel it.
     */
    fun load(ref: ArticleRef): Job = viewModelScope.launch(block = ArticleLoadCoroutine(this, ref, null, 2.toByte()))

    /** Keeps the last loaded articles, one a line, in the cache folder. */
    fun save(items: List<*>) = File(appContext.cacheDir, "last_article.txt").writeText(items.joinToString("\n"))
}

/** The fetch of variant 2, run on the fetcher's dispatcher. */
class FetchBlock(val fetcher: ArticleFetcher, val ref: ArticleRef, completion: Continuation<Any?>?, val kind: Byte) :
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * Passes the continuation to fetch through callSuspend, so a suspension in the network read
     * suspends this block too.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? = callSuspend(p2) { fetcher.fetch(ref) }
}

/** Parses an article's text into its paragraphs: the non-blank lines, trimmed. */
class ParseBlock(val kind: Byte, completion: Continuation<Any?>?, val text: String) :
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * Runs without suspending. For the lines "  a ", a blank line and " b" the result is [a, b]:
     * lines that are empty after trimming are dropped.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? =
        text.lines().map { it.trim() }.filter { it.isNotEmpty() }
}

/** Saves the loaded articles of the model. */
class SaveBlock(val model: ArticleViewModel, val items: List<*>, completion: Continuation<Any?>?, val kind: Byte) :
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * Writes the file with blocking I/O on the calling thread and returns save's result.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? = model.save(items)
}

object DispatcherPool {
    @JvmField val background: CoroutineDispatcher = Dispatchers.IO
}

object ScopeHelpers {
    @JvmStatic
    fun scopeOf(model: ViewModel): CoroutineScope = model.viewModelScope
}

object TextHelpers {
    @JvmStatic
    fun truncate(text: String, limit: Int): String = text.take(limit)
}

// Variant 0: the entries of a folder and what is done with each.

data class FeedEntry(val key: String, val uri: Uri)

/** Lists the files of a folder Uri (file scheme) as entries keyed by name, in name order. */
class EntryStore {
    fun listEntries(folder: Uri): List<FeedEntry> =
        File(folder.path!!).listFiles().orEmpty().sortedBy { it.name }.map { FeedEntry(it.name, Uri.fromFile(it)) }

    /**
     * Does not suspend: the list is returned at once.
     */
    fun listEntries(folder: Uri, completion: Continuation<Any?>): Any? = listEntries(folder)
}

/** Takes an entry in: copies its content into the app's dictionaries folder, as a Result. */
fun interface EntryHandler {
    suspend fun take(app: ReSearchApplication, uri: Uri): Result<Unit>

    fun handle(app: ReSearchApplication, uri: Uri, completion: Continuation<Any?>): Any? =
        callSuspend(completion) { take(app, uri) }
}

object SharedInstances {
    @JvmField
    var entryHandler = EntryHandler { app, uri ->
        runCatching {
            withContext(Dispatchers.IO) {
                // Uses the app's external files folder and falls back to internal files when that
                // is unavailable. mkdirs does nothing when the folder already exists.
                val folder = File(app.getExternalFilesDir(null) ?: app.filesDir, "dictionaries").apply { mkdirs() }
                // The !! throws when the resolver gives no stream. The copy is named after the
                // Uri's last path segment and replaces any file with that name.
                app.contentResolver.openInputStream(uri)!!.use { input ->
                    File(folder, uri.lastPathSegment!!).outputStream().use { input.copyTo(it) }
                }
            }
        }
    }
}

object CollectionHelpers {
    @JvmStatic
    fun sizeOrDefault(items: Iterable<*>, default: Int): Int = if (items is Collection<*>) items.size else default
}

class IterableSequence(val items: Iterable<*>, val kind: Byte) : Sequence<Any?> {
    /**
     * Each iterator() call starts a new pass over items, so the sequence can be iterated again if
     * items allows it.
     */
    override fun iterator(): Iterator<Any?> = items.iterator()
}

/** Tests whether an entry's key is among kept. */
class SetPredicate(val kept: Collection<*>, val kind: Byte) : (Any?) -> Boolean {
    /**
     * The cast throws ClassCastException for anything that is not a FeedEntry.
     */
    override fun invoke(entry: Any?): Boolean = (entry as FeedEntry).key in kept
}

/** The items of source for which predicate gives sendWhen. */
class FilteredSequence(val source: Sequence<Any?>, val sendWhen: Boolean, val predicate: (Any?) -> Boolean) : Sequence<Any?> {
    /**
     * A sendWhen of false keeps the items the predicate rejects: with SetPredicate over kept =
     * {a}, entries a and b give only b.
     */
    override fun iterator(): Iterator<Any?> = source.filter { predicate(it) == sendWhen }.iterator()
}

class FilteredIterator(sequence: FilteredSequence) : Iterator<Any?> by sequence.iterator()

// Variant 1: Compose's MutatorMutex and its mutator.

class MutationInterrupted(message: String) : CancellationException(message)

class Mutation(@JvmField val priority: MutatePriority, @JvmField val job: Job) {
    /**
     * A mutation built from a job alone runs at MutatePriority.Default.
     */
    constructor(job: Job) : this(MutatePriority.Default, job)
}

/** A kotlinx Mutex acquired and released with the continuation passed by hand (or by the suspend lock()). */
class SuspendLock(@JvmField val mutex: Mutex = Mutex()) {
    fun acquire(completion: Continuation<Any?>): Any? = callSuspend(completion) { lock() }

    /**
     * Mutex.unlock throws when the mutex is not locked, or when owner differs from the one that
     * locked it.
     */
    fun release(owner: Any?) = mutex.unlock(owner)

    suspend fun lock() = mutex.lock()
}

open class MutationGuard {
    /**
     * null when no mutation is running. It is changed only by compare-and-set, so when two callers
     * race to replace the same holder, only one of them wins.
     */
    @JvmField val current = AtomicReference<Mutation?>(null)
    @JvmField val lock = SuspendLock()
}

/** A suspend () -> Any? run with the continuation passed by hand; as a suspend (value) -> Any? it ignores the value. */
fun interface SuspendBlock : Function2<Any?, Continuation<Any?>, Any?> {
    fun run(completion: Continuation<Any?>): Any?

    override fun invoke(value: Any?, completion: Continuation<Any?>): Any? = run(completion)
}
