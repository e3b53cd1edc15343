/*
 * Gives callers a static entry point to Kotlin's throwOnFailure for a Result in its raw form.
 */
package unnamed;

/** Rethrows the exception of a failed Result passed in its raw form; any other value passes. */
public final class ResultChecks {
    /**
     * Private, so the class is never instantiated.
     */
    private ResultChecks() {
    }

    public static void throwOnFailure(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }
}
