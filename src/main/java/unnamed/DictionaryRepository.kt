/*
 * Exposes values from one preferences data store as flows and changes that store through suspend
 * edit calls. Every flow field starts from settingsStore(application).delegate.data, and the two
 * RepositoryFlow fields also receive this repository. Each write method builds one edit object and
 * passes it to editStore, while loadDictionaryNames and loadSettings take a single snapshot with
 * first(). The JSON helpers decode stored strings with the shared json instance, and resolve
 * passes lookups to the application's index repository.
 */
package unnamed

import com.example.research.ReSearchApplication
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import java.io.File

class DictionaryRepository(val application: ReSearchApplication) {

    /**
     * Built once with JsonConfigBlock(11) and shared by both decode helpers, so changing its
     * configuration changes how every stored list is parsed.
     */
    val json: Json = Json(builderAction = JsonConfigBlock(11))

    /**
     * If getExternalFilesDir returns null, java.io.File treats the child alone as the path, so
     * absolutePath then resolves against the process working directory.
     */
    val dictionaryDir: String =
        File(application.getExternalFilesDir(null), "dictionaries").absolutePath

    /**
     * These MappedPreferenceFlow fields differ only in their integer argument and all read the
     * same store data, so one store update can reach all of them.
     */
    val wordListsFlow: MappedPreferenceFlow =
        MappedPreferenceFlow(settingsStore(application).delegate.data, 3)

    val entriesFlow: MappedPreferenceFlow =
        MappedPreferenceFlow(settingsStore(application).delegate.data, 4)

    val namesFlow: MappedPreferenceFlow =
        MappedPreferenceFlow(settingsStore(application).delegate.data, 5)

    val lookupCache: RepositoryFlow =
        RepositoryFlow(settingsStore(application).delegate.data, this, 1)

    val enabledFlow: MappedPreferenceFlow =
        MappedPreferenceFlow(settingsStore(application).delegate.data, 6)

    val statusFlow: MappedPreferenceFlow =
        MappedPreferenceFlow(settingsStore(application).delegate.data, 7)

    val sizeFlow: MappedPreferenceFlow =
        MappedPreferenceFlow(settingsStore(application).delegate.data, 8)

    val versionFlow: MappedPreferenceFlow =
        MappedPreferenceFlow(settingsStore(application).delegate.data, 9)

    val progressFlow: MappedPreferenceFlow =
        MappedPreferenceFlow(settingsStore(application).delegate.data, 10)

    val settingsFlow: MappedPreferenceFlow =
        MappedPreferenceFlow(settingsStore(application).delegate.data, 1)

    /**
     * Unlike lookupCache, this wraps flow number 2 in distinctUntilChanged before handing it to
     * RepositoryFlow, with 0 as the last argument.
     */
    val defaultLookupCache: RepositoryFlow =
        RepositoryFlow(
            MappedPreferenceFlow(settingsStore(application).delegate.data, 2).distinctUntilChanged(),
            this,
            0,
        )

    suspend fun writeEntry(entry: DictionaryEntry) {
        editStore(settingsStore(application), EditWithValue(this, entry, null, 2))
    }

    suspend fun deleteDictionary(name: String) {
        editStore(settingsStore(application), EditWithName(this, name, null, 0))
    }

    suspend fun clearCache() {
        editStore(settingsStore(application), SimpleEdit(2, null, 3))
    }

    // Null or malformed content yields an empty list.
    fun readDictionaryList(content: String?): List<*> {
        val json: Json = this.json
        return try {
            content?.let { json.decodeFromString(ListSerializer(DictionaryItem.serializer()), it) } ?: emptyList<Any?>()
        } catch (e: Exception) {
            emptyList<Any?>()
        }
    }

    /**
     * Follows the same rules as readDictionaryList but is typed to DictionaryEntry: null content
     * or a string that fails to decode, such as "[1", gives an empty list.
     */
    fun readDictionaryEntries(content: String?): List<DictionaryEntry> {
        val json: Json = this.json
        return try {
            content?.let { json.decodeFromString(ListSerializer(DictionaryEntry.serializer()), it) } ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Suspends until the store emits once, then returns the value under DictionaryNames from that
     * snapshot, or null when the key is unset.
     */
    suspend fun loadDictionaryNames(): Any? =
        settingsStore(application).delegate.data.first()[PreferenceKeys.DictionaryNames]

    /**
     * toSet removes duplicates, so [a, a, b] is passed as {a, b}; when the list is empty, no edit
     * is made and the store is left untouched.
     */
    suspend fun deleteDictionaries(list: List<*>) {
        val set = list.toSet()
        if (set.isNotEmpty()) {
            editStore(settingsStore(application), EditWithValue(this, set, null, 3))
        }
    }

    suspend fun removeDictionary(name: String) {
        editStore(settingsStore(application), EditWithName(this, name, null, 1))
    }

    suspend fun clearAll() {
        editStore(settingsStore(application), EditWithTarget(13, null, this))
    }

    /**
     * setWordList, setLanguage and setEntry differ only in the last KeyEdit argument: 0, 1 and 2.
     */
    suspend fun setWordList(value: String) {
        editStore(settingsStore(application), KeyEdit(value, null, 0))
    }

    suspend fun setLanguage(tag: String) {
        editStore(settingsStore(application), KeyEdit(tag, null, 1))
    }

    suspend fun importDictionary(source: DictionaryItem) {
        editStore(settingsStore(application), EditWithTarget(14, null, source))
    }

    /**
     * FlagEdit gets (name, enabled, null) here and (flag, name, null) in setDictionaryFlag, so the
     * two calls go through different constructors.
     */
    suspend fun setDictionaryEnabled(name: String, enabled: Boolean) {
        editStore(settingsStore(application), FlagEdit(name, enabled, null))
    }

    suspend fun setEntry(value: String) {
        editStore(settingsStore(application), KeyEdit(value, null, 2))
    }

    /**
     * Absent keys fall back to false, false, false and true, so an empty store yields
     * DictionarySettings(false, false, false, true).
     */
    suspend fun loadSettings(): DictionarySettings =
        settingsStore(application).delegate.data.first().let { preferences ->
            DictionarySettings(
                preferences[PreferenceKeys.HasMoved] ?: false,
                preferences[PreferenceKeys.HasWon] ?: false,
                preferences[PreferenceKeys.HasBeen] ?: false,
                preferences[PreferenceKeys.HasTried] ?: true,
            )
        }

    suspend fun setDictionaryFlag(name: String, flag: Boolean) {
        editStore(settingsStore(application), FlagEdit(flag, name, null))
    }

    suspend fun setAllEnabled(enabled: Boolean) {
        editStore(settingsStore(application), ToggleEdit(enabled, null))
    }

    suspend fun resolve(word: String): WordLookup = application.getIndexRepository().resolve(word)
}
