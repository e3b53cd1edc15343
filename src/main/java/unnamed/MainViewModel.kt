/*
 * Holds the app's screen state as StateFlows and starts the coroutines that fill it. start
 * launches CoroutineStep cases, and importDictionary indexes a file and records it. download
 * fetches records while posting one combined progress notification. Search results come from
 * combining the query with the stored dictionary entries. All work runs in viewModelScope, so it
 * is cancelled when the view model is cleared.
 */
package unnamed

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.research.R
import com.example.research.ReSearchApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation

/**
 * The app's view model (MultiLambda.java case 23 creates it). [store] and [settings] are the settings store,
 * [indexRepository] the index and search repository.
 */
class MainViewModel(
    val application: Application,
    val indexRepository: IndexRepository,
    val dictionaryRepository: DictionaryRepository,
    val handle: SavedStateHandle,
) : ViewModel() {
    val context: Context get() = application
    /**
     * store, settings and repository all return the same DictionaryRepository.
     */
    val store get() = dictionaryRepository
    val settings get() = dictionaryRepository
    val memoryCache get() = indexRepository.memoryCache

    val language = MutableStateFlow("system")
    /**
     * A concurrent set, so coroutines on different threads can change it.
     */
    val pendingKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val words = MutableStateFlow<List<String>>(emptyList())
    val progress = MutableStateFlow<Any?>(null)
    val status = MutableStateFlow("")

    /** The folder store whose entries ArticleLoadCoroutine variant 0 lists. */
    @JvmField val documents = EntryStore()

    /** The keys that are kept for a selection: those among it. */
    fun selectKept(keys: List<Any?>, selection: Set<*>): Collection<*> = keys.filterTo(LinkedHashSet()) { it in selection }

    // CoroutineStep's cases (the start): what they collect and run, and the state they feed.
    val repository get() = dictionaryRepository
    val state = StateStream(null)
    val selection = StateStream(null)
    val events = StateStream(null)
    val filters = StateStream(null)
    val screen = MutableStateFlow<List<*>?>(null)
    val names = MutableStateFlow<Any?>(null)
    val loadedSettings = MutableStateFlow<DictionarySettings?>(null)

    fun fetchByName(completion: Continuation<Any?>): Any? =
        callSuspend(completion) { dictionaryRepository.loadDictionaryNames().also { names.value = it } }

    /**
     * A null first settings value leaves language unchanged; the settings are loaded after it
     * either way.
     */
    fun load(completion: Continuation<Any?>): Any? = callSuspend(completion) {
        (dictionaryRepository.settingsFlow.first() as String?)?.let { language.value = it }
        dictionaryRepository.loadSettings().also { loadedSettings.value = it }
    }

    /**
     * Sets it going: reads the dictionary names, the imported dictionaries, the language and the
     * settings into its state, and collects its events into [status] and the screen's state into [screen].
     */
    fun start() {
        // The five cases are launched independently and run concurrently; none waits for another.
        for (case in byteArrayOf(0, 1, 2, 5, 10)) viewModelScope.launch(block = CoroutineStep(this, null, case))
    }

    /**
     * Imports the dictionary file at [filePath], which came from [originalUriString]: on success it
     * is stored (its index is [DictionaryEntry.indexId]) and the cached word lookups are dropped.
     */
    fun importDictionary(filePath: String, originalUriString: String, callback: ResultCallback = ResultCallback {}) = viewModelScope.async {
        // The one callback is passed for all three callback parameters.
        indexDictionary(filePath, originalUriString, this@MainViewModel, callback, callback, callback).also {
            // Nothing is stored when an error is reported, so a failed import leaves the
            // dictionary list unchanged.
            if (it.error.isEmpty()) {
                dictionaryRepository.writeEntry(DictionaryEntry(it.name, originalUriString))
                // join makes the returned Deferred complete only after step 6 has finished.
                launch(block = CoroutineStep(this@MainViewModel, null, 6)).join()
            }
        }
    }

    /** The search input: the query text and whether to search at once (else after 300 ms). */
    val query = MutableStateFlow<Any?>(Pair("", true))

    /** The query's text, debounced unless asked for at once: DelegatingCoroutine.invokeThird (the search runs none of its action). */
    private val queryText = DelegatingCoroutine(indexRepository, ActionCoroutine({}, null, null, null as State<Any?>?, null, 0))::invokeThird as Function3<Any?, Any?, Any?, Any?>

    /** The search's pages (PagingData) of [query] over the stored dictionaries (ResultMerger reads the enabled ones). */
    val results: Flow<Any?> = TransformLatestFlow(
        combine(TransformLatestFlow(query.asStream(), queryText).asFlow(), dictionaryRepository.entries) { text, entries ->
            Pair(text, (entries as List<*>).map { (it as DictionaryEntry).run { IndexSource(name, indexId, enabled) } })
        }.asStream(),
        ResourceLoadLambda(2, null, indexRepository.monitor),
    ).asFlow()

    /**
     * update retries its function until its compare-and-set succeeds, so concurrent calls append
     * without losing words.
     */
    suspend fun addWords(found: List<String>) = words.update { it + found }

    fun updateProgress(callback: ResultCallback, value: Any?) {
        progress.value = value
        callback.update(value)
    }

    /** Shows [status], localized by MultiLambda.java case 18. */
    fun updateStatus(path: String, status: String) {
        MultiLambda(AppHolder(application), object : (Any?) -> Any? {
            override fun invoke(p1: Any?) = p1.also { this@MainViewModel.status.value = it as String }
        }, 18).invoke(status)
    }

    /**
     * Downloads records into the dictionaries folder through a DownloadLimiter. Their progress is
     * posted as the download notification, which is removed at the end; its Cancel stops them.
     */
    fun download(records: List<SourceRecord>) = viewModelScope.launch(Dispatchers.IO) {
        val app = application as ReSearchApplication
        val observer = Action(DownloadProgressObserver(app.downloadNotifier), 5.toByte())
        val fractions = ConcurrentHashMap<String, Float>()
        // The percent is the sum of the per-record fractions over the record count, e.g. fractions
        // 0.5 and 1.0 for two records give 75. With no records 0f / 0 is NaN, which toInt turns
        // into 0. The lock keeps posts from interleaving.
        val post = { synchronized(fractions) { observer.dispatch(DownloadProgress((fractions.values.sum() * 100 / records.size).toInt(), R.string.download_title), null) } }
        val job = coroutineContext.job
        val cancel = object : BroadcastReceiver() {
            // The Cancel broadcast cancels this launch's job; the finally block below still runs.
            override fun onReceive(context: Context, intent: Intent) = job.cancel()
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering the cancel broadcast.
        app.registerReceiver(cancel, IntentFilter(DownloadNotifier.ACTION_CANCEL_DOWNLOAD), Context.RECEIVER_NOT_EXPORTED)
        try {
            // The first post, with no fractions yet, shows the notification at 0 before any
            // download reports progress.
            post()
            DownloadLimiter(2, app.store().dir) { id, fraction -> fractions[id] = fraction; post() }.downloadAll(records) { post() }
        } finally {
            // Runs on success, failure and cancellation: the receiver is removed, and dispatching
            // null clears the notification.
            app.unregisterReceiver(cancel)
            observer.dispatch(null, null)
        }
    }

    /**
     * readDictionaryInfo reads only the first line: "# English" gives English, while an empty file
     * or a first line without # gives an empty name.
     */
    companion object {
        /** The name from a first line "# name", else "". */
        fun readDictionaryInfo(path: String) =
            DictionaryInfo(File(path).useLines { it.firstOrNull() }?.takeIf { it.startsWith("#") }?.drop(1)?.trim().orEmpty())

        /**
         * The caller owns the returned stream and must close it.
         */
        fun openDictionaryStream(path: String): InputStream = File(path).inputStream()
    }
}
