package unnamed;

import kotlinx.coroutines.Job;

/** How the platform renders (PlatformFeatures); also carries the Job key that ActionDispatcher reads. */
public enum RenderMode {
    MODERN, LEGACY;

    public static final Job.Key ELEMENT_KEY = Job.Key;
}
