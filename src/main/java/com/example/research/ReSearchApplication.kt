/*
 * Holds the app-wide dictionary and index repositories, the dictionary file store and the download
 * notifier, each made lazily on first use. At startup it launches the store's refresh in the index
 * state's scope.
 */
package com.example.research

import android.app.Application
import java.io.File
import unnamed.ActionCoroutine2
import unnamed.AppStore
import unnamed.DictionaryRepository
import unnamed.DownloadNotifier
import unnamed.IndexRepository
import unnamed.IndexState
import unnamed.launch

class ReSearchApplication : Application() {
    private val dictionaries by lazy { DictionaryRepository(this) }
    private val search by lazy { IndexRepository(this) }

    /** Refreshes the dictionary files' [store] (ActionCoroutine2 case 11) in the search's scope. */
    override fun onCreate() {
        // super.onCreate runs before the refresh is launched, so the application is fully set up
        // when the refresh block first touches it.
        super.onCreate()
        (search.state as IndexState).launch(block = ActionCoroutine2(11, null, this))
    }

    fun getDictionaryRepository(): DictionaryRepository = dictionaries
    fun getIndexRepository(): IndexRepository = search

    /**
     * If getExternalFilesDir gives null, File(null, "dictionaries") resolves to a relative path
     * named dictionaries.
     */
    private val store by lazy { AppStore(File(getExternalFilesDir(null), "dictionaries")) }

    /** The app-wide store of dictionary files, which ActionCoroutine2 case 11 refreshes. */
    fun store(): AppStore = store

    /** The download progress notification (ActionHandler.kt variant 5). */
    val downloadNotifier by lazy { DownloadNotifier(this) }
}
