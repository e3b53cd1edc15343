/*
 * Checks that PlatformFeatures chooses RenderMode.MODERN at SDK level 34 and LEGACY at 33. SDK_INT
 * is overwritten through reflection before each construction, so the mode is read when the object
 * is built.
 */
package unnamed

import android.os.Build
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlatformFeaturesTest {
    @Test
    fun modernFromApi34LegacyBelow() {
        // With the runner's configured SDK level the mode is MODERN.
        assertEquals(RenderMode.MODERN, PlatformFeatures().renderMode)
        for ((sdk, mode) in listOf(34 to RenderMode.MODERN, 33 to RenderMode.LEGACY)) {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            assertEquals(mode, PlatformFeatures().renderMode)
        }
    }
}
