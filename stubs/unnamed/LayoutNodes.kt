// Stands in for the Compose UI host's layout node parts (Modifier.Node, LayoutModifierNode,
// MeasureScope, Measurable, MeasureResult) that LayoutModifierImpl is written against.
package unnamed

/** Modifier.Node: the base of a modifier node. */
abstract class BaseModifier

/** LayoutModifierNode: measures the wrapped content under the given packed constraints. */
interface LayoutModifier {
    fun measure(scope: MeasureScope, measurable: Measurable, constraints: Long): Placeable
}

/** The receiver of a measure block. */
interface MeasureScope

/** A child that can be measured. */
interface Measurable

/** The result of a measure (MeasureResult): the size it chose. */
open class Placeable(@JvmField val width: Int, @JvmField val height: Int)
