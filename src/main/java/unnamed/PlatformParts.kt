package unnamed

/** The platform-features interface that PlatformFeatures implements (no members are called). */
interface Features

object ScopeHelper {
    /** kotlin's setOf(vararg). */
    @JvmStatic
    fun of(vararg elements: Int?): Set<Int?> = setOf(*elements)
}
