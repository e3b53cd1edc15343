/*
 * Names the two ways PlatformFeatures can render.
 */
package unnamed;

/** How the platform renders (PlatformFeatures). */
public enum RenderMode {
    MODERN, LEGACY
}
