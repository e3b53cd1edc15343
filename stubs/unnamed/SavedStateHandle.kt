// Stands in for androidx.lifecycle SavedStateHandle (lifecycle-viewmodel-savedstate, Android only and
// not in the served lifecycle-viewmodel-desktop jar): the saved values of a view model, by key.
package unnamed

/**
 * Only a public map, without AndroidX's get and set.
 */
class SavedStateHandle(val values: MutableMap<String, Any?> = HashMap())
