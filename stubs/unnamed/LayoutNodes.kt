// Stands in for the Compose UI host's layout node parts (LayoutModifierNode, MeasureScope,
// Measurable, MeasureResult) that LayoutModifierImpl is written against, with Modifier.Node.
package unnamed

/** LayoutModifierNode: measures the wrapped content under the given packed constraints. */
interface LayoutModifierNode {
    fun measure(scope: MeasureScope, measurable: Measurable, constraints: Long): Placeable
}

/** The receiver of a measure block. */
interface MeasureScope

/** A child that can be measured. */
interface Measurable

/** The result of a measure (MeasureResult): the size it chose. */
open class Placeable(@JvmField val width: Int, @JvmField val height: Int)
