/*
 * Connects DictionaryRepository to one Preferences DataStore and to kotlinx Json. settingsStore
 * hands out a single store per files folder. Every write goes through editStore, which runs a
 * StoreEdit's applyTo inside DataStore.edit, and each StoreEdit subclass chooses its change by a
 * kind number. Reads come back as flows: MappedPreferenceFlow reads the key at
 * PreferenceKeys.Mapped[kind], and RepositoryFlow decodes stored lists through the repository.
 * Dictionary entries are stored as a JSON list under dictionary_entries with their names copied
 * into dictionary_names, and imported sources as a JSON list under imported_sources.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation

// The joins of DictionaryRepository to the Preferences DataStore and to kotlinx Json.

/** The app's settings store: one Preferences DataStore per process (per files folder), in `<filesDir>/datastore`. */
class SettingsStore(val delegate: DataStore<Preferences>)

/**
 * Keyed by the files folder's absolute path. DataStore allows only one active instance per file in
 * a process, so every caller must share the store kept here.
 */
private val stores = ConcurrentHashMap<String, SettingsStore>()

/**
 * computeIfAbsent on a ConcurrentHashMap is atomic, so concurrent first calls still create only
 * one store per path.
 */
fun settingsStore(context: Context): SettingsStore = stores.computeIfAbsent(context.filesDir.absolutePath) {
    /**
     * it is the map key (the files folder path), so the file lands at
     * <filesDir>/datastore/settings.preferences_pb.
     */
    SettingsStore(PreferenceDataStoreFactory.create { File(it, "datastore/settings.preferences_pb") })
}

/** An edit of the store; its subclasses are the edit blocks DictionaryRepository passes to [editStore]. */
abstract class StoreEdit {
    /**
     * Runs inside DataStore's edit transaction. If applyTo throws, nothing it changed is written.
     */
    abstract fun applyTo(prefs: MutablePreferences)
}

suspend fun editStore(store: SettingsStore, edit: StoreEdit) {
    // DataStore runs edits one at a time, so each applyTo sees the result of the previous edit.
    store.delegate.edit { edit.applyTo(it) }
}

/** The preference keys. */
object PreferenceKeys {
    /**
     * These names are the stored keys; renaming one leaves data already written under the old name
     * unread.
     */
    val DictionaryNames = stringSetPreferencesKey("dictionary_names")
    val HasMoved = booleanPreferencesKey("has_moved")
    val HasWon = booleanPreferencesKey("has_won")
    val HasBeen = booleanPreferencesKey("has_been")
    val HasTried = booleanPreferencesKey("has_tried")
    val Entries = stringPreferencesKey("dictionary_entries")
    val Imported = stringPreferencesKey("imported_sources")
    val AllEnabled = booleanPreferencesKey("all_enabled")

    /** Written by KeyEdit kinds 0, 1 (the language tag) and 2. */
    val Strings = listOf(stringPreferencesKey("word_list"), stringPreferencesKey("language"), stringPreferencesKey("entry"))

    /** The key that MappedPreferenceFlow kind n reads (index n; kind 0 is unused). */
    val Mapped = listOf(null, Strings[1], Entries, Strings[0], Strings[2], DictionaryNames, AllEnabled, HasMoved, HasWon, HasBeen, HasTried)
}

/**
 * Emits null when the key is absent. Kind 0 fails the !! and a kind above 10 throws
 * IndexOutOfBoundsException, both only when a value is collected. For example, kind 6 emits
 * all_enabled.
 */
class MappedPreferenceFlow(data: Flow<Preferences>, kind: Int) : Flow<Any?> by data.map({ it[PreferenceKeys.Mapped[kind]!!] })

/** Kind 1 decodes the imported sources from the store's Preferences, kind 0 the dictionary entries from a JSON string. */
class RepositoryFlow(flow: Flow<*>, repository: DictionaryRepository, kind: Int) : Flow<List<*>> by flow.map({
    // Kind 1 expects Preferences and reads imported_sources. Every other kind expects a JSON
    // string or null, such as what MappedPreferenceFlow kind 2 emits for dictionary_entries.
    if (kind == 1) repository.readDictionaryList((it as Preferences)[PreferenceKeys.Imported]) else repository.readDictionaryEntries(it as String?)
})

// JSON
fun JsonConfigBlock(kind: Int): JsonBuilder.() -> Unit = { ignoreUnknownKeys = true }

/**
 * A missing key yields an empty list, so the first stored entry starts from nothing.
 */
private fun Json.entries(prefs: Preferences) =
    prefs[PreferenceKeys.Entries]?.let { decodeFromString(ListSerializer(DictionaryEntry.serializer()), it) } ?: emptyList()

/**
 * Writes the list and its name set together, so dictionary_names matches dictionary_entries after
 * any edit made through here.
 */
private fun MutablePreferences.putEntries(json: Json, entries: List<DictionaryEntry>) {
    this[PreferenceKeys.Entries] = json.encodeToString(ListSerializer(DictionaryEntry.serializer()), entries)
    // Stored as a set, so duplicate names collapse; entries named a, b and a store {a, b}.
    this[PreferenceKeys.DictionaryNames] = entries.map { it.name }.toSet()
}

/**
 * Encodes with the default Json rather than the repository's instance.
 */
fun MutablePreferences.putImported(items: List<*>) {
    // Each item is cast to DictionaryItem; any other type throws, which aborts the whole edit.
    this[PreferenceKeys.Imported] = Json.encodeToString(ListSerializer(DictionaryItem.serializer()), items.map { it as DictionaryItem })
}

/** Kind 2 stores an entry (replacing one of the same name); kind 3 removes the entries named in a set. */
class EditWithValue(val repository: DictionaryRepository, val value: Any?, completion: Continuation<*>?, val kind: Int) : StoreEdit() {
    override fun applyTo(prefs: MutablePreferences) {
        val entries = repository.json.entries(prefs)
        // Kind 2 removes the same name and then appends, so a replaced entry moves to the end: [a,
        // b, c] with a new b gives [a, c, b]. Every other kind treats value as a set of names to
        // drop.
        prefs.putEntries(repository.json, if (kind == 2) {
            val entry = value as DictionaryEntry
            entries.filter { it.name != entry.name } + entry
        } else entries.filter { it.name !in (value as Set<*>) })
    }
}

/** Kind 0 removes the dictionary entry of that name, kind 1 the imported source of that name. */
class EditWithName(val repository: DictionaryRepository, val name: String, completion: Continuation<*>?, val kind: Int) : StoreEdit() {
    override fun applyTo(prefs: MutablePreferences) {
        val json = repository.json
        // Kind 0: dropping a name that is not present rewrites the list unchanged. Every other
        // kind decodes the imported sources through the repository, drops the named one and writes
        // the rest with the default Json.
        if (kind == 0) prefs.putEntries(json, json.entries(prefs).filter { it.name != name })
        else prefs.putImported(repository.readDictionaryList(prefs[PreferenceKeys.Imported]).filter { (it as DictionaryItem).name != name })
    }
}

/** Kind 3 (clearCache) drops the imported sources. */
class SimpleEdit(arity: Int, completion: Continuation<*>?, val kind: Int) : StoreEdit() {
    override fun applyTo(prefs: MutablePreferences) {
        // Removes only imported_sources, whatever the kind; dictionary entries and other keys
        // stay.
        prefs.remove(PreferenceKeys.Imported)
    }
}

/** Kind 13 (target: the repository) clears the store; kind 14 (target: a DictionaryItem) records an imported source. */
class EditWithTarget(val kind: Int, completion: Continuation<*>?, val target: Any) : StoreEdit() {
    override fun applyTo(prefs: MutablePreferences) {
        // Kind 13 clears every key in the store, including entries, flags and toggles.
        if (kind == 13) return prefs.clear()
        // Every other kind appends target without checking names, so recording the same source
        // twice stores it twice. target must be a DictionaryItem, or the cast in putImported
        // aborts the edit.
        prefs.putImported((prefs[PreferenceKeys.Imported]?.let { Json.decodeFromString(ListSerializer(DictionaryItem.serializer()), it) } ?: emptyList()) + target)
    }
}

class KeyEdit(val value: String, completion: Continuation<*>?, val kind: Int) : StoreEdit() {
    override fun applyTo(prefs: MutablePreferences) {
        // kind indexes Strings: 0 is word_list, 1 is language and 2 is entry, and
        // MappedPreferenceFlow reads them back as kinds 3, 1 and 4. Any other kind throws
        // IndexOutOfBoundsException and the edit is dropped.
        prefs[PreferenceKeys.Strings[kind]] = value
    }
}

/** A per-dictionary boolean: (name, enabled) sets the stored entry's enabled, (flag, name) writes "flag:name". */
class FlagEdit private constructor(val name: String, val value: Boolean, val flag: Boolean) : StoreEdit() {
    constructor(name: String, enabled: Boolean, completion: Continuation<*>?) : this(name, enabled, false)
    /**
     * Only the argument order chooses the mode: (Boolean, String) sets flag, so the value goes to
     * its own key.
     */
    constructor(flag: Boolean, name: String, completion: Continuation<*>?) : this(name, flag, true)

    override fun applyTo(prefs: MutablePreferences) {
        // Flag mode writes a key built from the name (en gives flag:en) and leaves the entry list
        // alone. Entry mode copies the matching entry with the new enabled value and keeps the
        // order. An unknown name leaves the entries as they were, though putEntries still rewrites
        // both keys.
        if (flag) prefs[booleanPreferencesKey("flag:$name")] = value
        else prefs.putEntries(Json, Json.entries(prefs).map { if (it.name == name) it.copy(enabled = value) else it })
    }
}

class ToggleEdit(val enabled: Boolean, completion: Continuation<*>?) : StoreEdit() {
    override fun applyTo(prefs: MutablePreferences) {
        // Written under all_enabled, which MappedPreferenceFlow kind 6 reads back.
        prefs[PreferenceKeys.AllEnabled] = enabled
    }
}
