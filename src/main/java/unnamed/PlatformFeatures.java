/*
 * Selects RenderMode.MODERN on SDK 34 and above and LEGACY below it, once at construction, and
 * holds the choice as this Features implementation.
 */
package unnamed;

import android.os.Build;
import kotlin.collections.SetsKt;

public final class PlatformFeatures implements Features {
   public final RenderMode renderMode;

   public PlatformFeatures() {
      RenderMode mode;
      if (Build.VERSION.SDK_INT >= 34) {
         mode = RenderMode.MODERN;
      } else {
         mode = RenderMode.LEGACY;
      }

      this.renderMode = mode;
      SetsKt.setOf(new Integer[]{1, 2, 4, 8, 16, 32, 64, 128});
   }
}
