/*
 * Tests whether a float's magnitude is below 1e-5.
 */
package unnamed;

/** Whether a velocity is near zero. */
public final class MathUtils {
    private MathUtils() {
    }

    public static boolean isNearZero(float value) {
        return Math.abs(value) < 1e-5f;
    }
}
