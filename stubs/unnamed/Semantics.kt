// Stands in for the Compose UI host's semantics: SemanticsPropertyReceiver (ba2) records each
// property set, under the keys (aa2) of SemanticsProperties (x92) and SemanticsActions (n92);
// AccessibilityAction (s2); the delegated-property array of SemanticsPropertiesKt (y92, iz0).
package unnamed

interface iz0

object y92 {
    @JvmField val a = arrayOfNulls<iz0>(12)
}

class aa2(@JvmField val name: String)

object x92 {
    @JvmField val u = aa2("TraversalIndex")
    @JvmField val a = aa2("ContentDescription")
}

object n92 {
    @JvmField val b = aa2("OnClick")
}

class s2(@JvmField val label: String?, @JvmField val action: xl0)

class ba2 {
    @JvmField val values = LinkedHashMap<aa2, Any?>()
    fun b(key: aa2, value: Any?) { values[key] = value }
}
