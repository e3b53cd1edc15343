package unnamed

import android.app.Application
import androidx.lifecycle.ViewModel

// The minimum of the app's view model that ArticleLoadCoroutine variant 0 calls. MainViewModel
// (alias IndexTask/Sources) is written in full by issue 3; the lead merges these members into it.

typealias Sources = MainViewModel

open class MainViewModel(@JvmField val application: Application) : ViewModel() {
    /** The folder store whose entries variant 0 lists. */
    @JvmField val documents = EntryStore()

    /** The keys that are kept for a selection: those among it. */
    fun selectKept(keys: List<Any?>, selection: Set<*>): Collection<*> = keys.filterTo(LinkedHashSet()) { it in selection }
}
