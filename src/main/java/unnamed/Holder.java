package unnamed;

public final class Holder {
    /**
     * Both instances are created once, when the class is initialized.
     */
    public static final Holder INSTANCE = new Holder();
    public static final HolderHelper helperInstance = new HolderHelper();

    /** The object that a Ref.ObjectRef-style holder keeps. */
    public Object value;

    public Holder() {
    }
}
