package unnamed

/** The platform-features interface that PlatformFeatures implements (no members are called). */
interface Features
