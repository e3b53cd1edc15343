/*
 * Tests DictionaryRepository's DataStore-backed storage of installed dictionary entries, imported
 * source items, per-dictionary flags, strings and settings. Writes go through the repository.
 * Reads come back through its flows and loaders, or through the raw preferences from
 * settingsStore. So each test checks both that a write lands and how stored JSON is decoded.
 */
package unnamed

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.example.research.ReSearchApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DictionaryRepositoryTest {
    private val app = RuntimeEnvironment.getApplication() as ReSearchApplication
    private val repo = app.getDictionaryRepository()
    private val a = DictionaryEntry("a", "https://x/a.txt")
    private val b = DictionaryEntry("b", "/b.txt", false)
    private val s = DictionaryItem("s", "content://s")
    /**
     * Blocks for one snapshot of the raw preferences, for checking keys the repository writes
     * directly.
     */
    private fun prefs() = runBlocking { settingsStore(app).delegate.data.first() }

    @Test
    fun flowsFollowTheStore() = runBlocking {
        // Dictionary files live under "dictionaries" in the app's external files directory.
        assertEquals(app.getExternalFilesDir(null)!!.path + "/dictionaries", repo.dictionaryDir)
        repo.writeEntry(a); repo.importDictionary(s); repo.setAllEnabled(false)
        repo.setWordList("w"); repo.setLanguage("u"); repo.setEntry("h")
        // defaultLookupCache holds written entries, lookupCache holds imported items, namesFlow
        // holds entry names and enabledFlow holds the global flag.
        assertEquals(listOf(listOf(a), listOf(s), setOf("a"), false), listOf(repo.defaultLookupCache.first(), repo.lookupCache.first(), repo.namesFlow.first(), repo.enabledFlow.first()))
        // setLanguage feeds settingsFlow and setEntry feeds entriesFlow, so the expected order is
        // word list, entry, language.
        assertEquals(listOf("w", "h", "u"), listOf(repo.wordListsFlow.first(), repo.entriesFlow.first(), repo.settingsFlow.first()))
    }

    @Test
    fun entriesAreReplacedAndDeleted() = runBlocking {
        // Writing an entry whose name exists replaces it, and the replacement ends up after b.
        repo.writeEntry(a); repo.writeEntry(b); repo.writeEntry(a.copy(enabled = false))
        assertEquals(listOf(b, a.copy(enabled = false)), repo.defaultLookupCache.first())
        repo.deleteDictionary("a")
        assertEquals(setOf("b"), repo.loadDictionaryNames())
        // A list with a repeated name and a name already removed still empties the set.
        repo.writeEntry(a); repo.deleteDictionaries(listOf("a", "b", "a"))
        assertEquals(emptySet<String>(), repo.loadDictionaryNames())
    }

    @Test
    fun sourcesAreRemovedAndStoreCleared() = runBlocking {
        repo.importDictionary(s); repo.importDictionary(s.copy(name = "t"))
        // Removing by name keeps the other imported item.
        repo.removeDictionary("s")
        assertEquals(listOf(s.copy(name = "t")), repo.lookupCache.first())
        repo.clearCache()
        assertEquals(emptyList<Any>(), repo.lookupCache.first())
        repo.importDictionary(s); repo.writeEntry(a); repo.clearAll()
        // clearAll empties every preference key, not only the lists.
        assertEquals(emptyMap<Any, Any>(), prefs().asMap())
    }

    @Test
    fun flagsPerDictionary() = runBlocking {
        // setDictionaryEnabled changes the entry's enabled field. setDictionaryFlag writes a
        // separate boolean under "flag:" plus the name.
        repo.writeEntry(a); repo.setDictionaryEnabled("a", false); repo.setDictionaryFlag("a", false)
        assertEquals(listOf(a.copy(enabled = false)), repo.defaultLookupCache.first())
        assertEquals(false, prefs()[booleanPreferencesKey("flag:a")])
    }

    @Test
    fun readersGiveEmptyOnNullOrBadJson() {
        // The readers decode JSON lists and skip unknown fields such as "x". Null or malformed
        // input gives an empty list.
        assertEquals(listOf(a), repo.readDictionaryEntries(Json.encodeToString(listOf(a))))
        assertEquals(listOf(s), repo.readDictionaryList("""[{"name":"s","uri":"content://s","x":1}]"""))
        assertEquals(listOf(emptyList<Any>(), emptyList()), listOf(repo.readDictionaryList(null), repo.readDictionaryEntries("[{")))
    }

    @Test
    fun settingsDefaultThenStored() = runBlocking {
        // Unset settings default to false, false, false, true. Storing HasMoved true and HasTried
        // false flips the first and last.
        assertEquals(DictionarySettings(false, false, false, true), repo.loadSettings())
        settingsStore(app).delegate.edit { it[PreferenceKeys.HasMoved] = true; it[PreferenceKeys.HasTried] = false }
        assertEquals(DictionarySettings(true, false, false, false), repo.loadSettings())
    }
}
