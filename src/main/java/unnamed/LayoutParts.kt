package unnamed

/** Function3 as Java calls it (`handler.invoke(a, b, c)`). */
interface Handler : Function3<Any?, Any?, Any?, Any?>

/** Compose Constraints (a packed Long) boxed for Java. */
class Constraints(@JvmField val packedValue: Long)
