package unnamed;

/** The helper object that Holder creates once beside its instance. */
public final class HolderHelper {
}
