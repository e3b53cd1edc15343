/*
 * Creates one shared Holder and one shared HolderHelper when the class is loaded.
 */
package unnamed;

public final class Holder {
    public static final Holder INSTANCE = new Holder();
    public static final HolderHelper helperInstance = new HolderHelper();

    public Holder() {
    }
}
