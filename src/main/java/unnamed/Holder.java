package unnamed;

public final class Holder {
    /**
     * Both instances are created once, when the class is initialized.
     */
    public static final Holder INSTANCE = new Holder();
    public static final n03 helperInstance = new n03();

    /** The object that a Ref.ObjectRef-style holder keeps. */
    public Object value;

    /**
     * As the settings store (DataStore's DataStoreImpl; see StoreParts.kt): the connection to its
     * file (made on first use), the version of what it holds, and the init tasks still to run.
     */
    public kotlin.Lazy<QueryExecutor> executor;
    public int version;
    public java.util.List<InitTask> pending;

    public Holder() {
    }

    public Holder(java.io.File file, java.util.List<InitTask> pending) {
        this.executor = kotlin.LazyKt.lazy(() -> new QueryExecutor(file));
        this.pending = pending;
    }
}
