// Stands in for the Compose UI host's layout node parts (LayoutModifierNode, MeasureScope,
// Measurable, MeasureResult) that LayoutModifierImpl is written against, with Modifier.Node.
package unnamed

/** LayoutModifierNode: measures the wrapped content under the given packed constraints. */
interface LayoutModifierNode {
    fun measure(scope: MeasureScope, measurable: Measurable, constraints: Long): MeasureResult
}

/** The receiver of a measure block. */
interface MeasureScope

/** A child that can be measured. */
interface Measurable

/** MeasureResult: the size a measure chose. */
open class MeasureResult(@JvmField val width: Int, @JvmField val height: Int)
