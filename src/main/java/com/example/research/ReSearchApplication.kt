package com.example.research

import android.app.Application
import unnamed.DictionaryRepository
import unnamed.SearchTarget

class ReSearchApplication : Application() {
    private val dictionaries by lazy { DictionaryRepository(this) }
    private val search by lazy { SearchTarget(this) }

    fun getDictionaryRepository(): DictionaryRepository = dictionaries
    fun getSearchTarget(): SearchTarget = search
}
