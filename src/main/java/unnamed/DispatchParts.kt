/*
 * Two groups of types. The first supplies a LazyColumn for the about screen. ItemKey and ItemType
 * turn an item index into an entry or into the factory's result for that entry, and a
 * LazyListInterval bundles them with the item's composable lambda. The second supports a drag
 * step. Track keeps a global map from pointer key to latest Sample, VelocityTracker holds one
 * one-dimensional tracker per axis, and Mapper reduces a packed offset to the drag axis and
 * applies the direction.
 */
package unnamed

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import androidx.compose.ui.util.unpackFloat1
import androidx.compose.ui.util.unpackFloat2
import kotlin.math.abs

// The about/info screen's list: its data, and the lambdas its LazyColumn builder passes on.

/** The about/info screen's data: its entries. */
class Info(@JvmField val items: List<Any?>?)

/**
 * An enum with a single value, DEFAULT.
 */
enum class Defaults { DEFAULT }

/** The key of item `index`: the entry itself. */
class ItemKey(@JvmField val items: List<Any?>, @JvmField val kind: Byte) : Function1<Any?, Any?> {
    /**
     * p1 must be an Int index into items; a non-Int throws ClassCastException, and an index out of
     * range throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Any?): Any? = items[p1 as Int]
}

/** The content type of item `index`: the factory applied to the entry. */
class ItemType(@JvmField val factory: Factory, @JvmField val items: List<Any?>, @JvmField val kind: Byte) : Function1<Any?, Any?> {
    /**
     * Uses the same indexing as ItemKey, so the key and the content type for an index always come
     * from the same entry.
     */
    override fun invoke(p1: Any?): Any? = factory(items[p1 as Int])
}

/** The about screen's header content (its composable body is not here). */
class HeaderContent(@JvmField val title: String, @JvmField val kind: Byte)

/** The content of one entry row (its composable body is not here). */
class ItemContent(
    @JvmField val items: List<Any?>,
    @JvmField val navigate: Function1<Any?, Any?>,
    @JvmField val source: State<Any?>,
    @JvmField val onBack: State<Any?>,
    @JvmField val checks: State<Any?>,
)

/** ComposableLambdaImpl(key, tracked, block). */
class ComposableLambdaImpl(@JvmField val key: Int, @JvmField val tracked: Boolean, @JvmField val block: Any?)

/** LazyListInterval: one interval of a lazy list, its key, content type and item content. */
class LazyListInterval(@JvmField val key: ItemKey, @JvmField val type: ItemType, @JvmField val item: ComposableLambdaImpl)

// One drag step with velocity tracking (DispatchFunction's default kind).

/** A pointer sample: uptime and packed position. */
class Sample(@JvmField val uptime: Long, @JvmField val position: Long) {
    /** The later of the two samples. */
    fun merge(other: Sample): Sample = if (other.uptime >= uptime) other else this
}

/** A drag's pointer key and its velocity tracker; `find` gives the pointer's current sample. */
class Track(@JvmField val key: Any?, @JvmField val velocityTracker: VelocityTracker = VelocityTracker()) {
    /**
     * The map of current samples is shared by every Track in the process.
     */
    companion object {
        @JvmField
        val current = HashMap<Any?, Sample>()

        @JvmStatic
        fun find(key: Any?): Sample? = current[key]
    }
}

/** Compose's VelocityTracker: one VelocityTracker1D per axis. */
class VelocityTracker(
    @JvmField val xVelocityTracker: VelocityTracker1D = VelocityTracker1D(false),
    @JvmField val yVelocityTracker: VelocityTracker1D = VelocityTracker1D(false),
)

/** Projects a packed Offset onto the drag axis, then applies the direction. */
class Mapper(@JvmField val horizontal: Boolean, @JvmField val reverse: Boolean) {
    /**
     * Takes x when horizontal and y otherwise; for an offset of (3, 4) that is 3 horizontally and
     * 4 vertically.
     */
    fun toRaw(packed: Long): Float = if (horizontal) unpackFloat1(packed) else unpackFloat2(packed)

    /**
     * Flips the sign when reversed, so a raw 3 becomes -3.
     */
    fun convert(raw: Float): Float = if (reverse) -raw else raw
}
