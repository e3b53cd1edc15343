// Stands in for the Compose UI host's layer, draw and layout objects that MultiLambda.java's cases
// act on: GraphicsLayerScope, ContentDrawScope with drawOutline, Brush and SolidColor,
// Placeable and its PlacementScope, the modifier nodes that hold offsets, outlines and colours
// (IntOffsetNode, OutlineNode, ColorAnimationNode, OffsetNode, PaddingNode), BasicText's link-range
// measurables (TextRangeMeasurable). Each holds what is set, drawn or placed.
package unnamed

import androidx.compose.ui.graphics.Outline

/** GraphicsLayerScope: size is the packed Size, transformOrigin a packed TransformOrigin. */
class GraphicsLayerScope(@JvmField val size: Long = 0L, @JvmField val density: Float = 1f) {
    var scaleX = 1f
    var scaleY = 1f
    var alpha = 1f
    /**
     * 0L is the top-left origin, while Compose defaults to TransformOrigin.Center.
     */
    var transformOrigin = 0L
}

/** Placeable: a measured child, [width] by [height]. */
open class Placeable(@JvmField val width: Int, @JvmField val height: Int)

/** PlacementScope of a parent [parentWidth] wide; placed records (placeable, x, y). */
class PlacementScope(@JvmField val parentWidth: Int = 0, @JvmField val rtl: Boolean = false, @JvmField val density: Float = 1f) {
    @JvmField val placed = ArrayList<List<Any>>()

    /**
     * zIndex is dropped here, while Compose uses it to order how siblings draw.
     */
    fun place(placeable: Placeable, x: Int, y: Int, zIndex: Float) { placed += listOf(placeable, x, y) }

    /** roundToPx of a Dp value. */
    fun roundToPx(dp: Float): Int = Math.round(dp * density)

    companion object {
        /** placeRelative at a packed IntOffset. */
        @JvmStatic
        fun placeRelative(scope: PlacementScope, placeable: Placeable, offset: Long) =
            placeRelative(scope, placeable, (offset shr 32).toInt(), offset.toInt())

        /** place at a packed IntOffset. */
        @JvmStatic
        fun place(scope: PlacementScope, placeable: Placeable, offset: Long) =
            scope.place(placeable, (offset shr 32).toInt(), offset.toInt(), 0f)

        /** placeRelative: x is mirrored in a right-to-left layout. */
        @JvmStatic
        fun placeRelative(scope: PlacementScope, placeable: Placeable, x: Int, y: Int) =
            scope.place(placeable, if (scope.rtl) scope.parentWidth - placeable.width - x else x, y, 0f)
    }
}

/** A node holding a packed IntOffset. */
class IntOffsetNode(@JvmField var offset: Long)

open class Brush
class SolidColor(@JvmField val value: Long) : Brush()

/** ContentDrawScope: drawn records what was drawn, in order. */
open class ContentDrawScope {
    @JvmField val drawn = ArrayList<Any?>()
    fun drawContent() { drawn.add("content") }

    companion object {
        /** drawOutline$default: mask bit 2 takes the default alpha 1. */
        @JvmStatic
        fun drawOutline(scope: ContentDrawScope, outline: Outline?, brush: Brush, alpha: Float, style: Any?, mask: Int) {
            // style is ignored here, while Compose fills or strokes the outline by it.
            scope.drawn.add(listOf(outline, brush, if (mask and 4 != 0) 1f else alpha))
        }
    }
}

class OutlineNode(@JvmField var outline: Outline?)
class ColorAnimationNode(@JvmField val colorAnimation: AnimatableReader)

/** OffsetNode (x t, y u in Dp; rtlAware v) and the second offset node (rtlAware x). */
class OffsetNode(@JvmField var x: Float, @JvmField var y: Float, @JvmField var rtlAware: Boolean)
class PaddingNode(@JvmField var start: Float, @JvmField var top: Float, @JvmField var rtlAware: Boolean)

/** A measurable of a link range: what it measures to and its offset provider. */
class TextRangeMeasurable(private val placeable: Placeable, @JvmField val place: Function0<Any?>?) {
    fun measure() = placeable
}
