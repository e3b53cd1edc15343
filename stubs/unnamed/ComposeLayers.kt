// Stands in for the Compose UI host's layer, draw and layout objects that MultiLambda.java's cases
// act on: GraphicsLayerScope, ContentDrawScope (a11) with drawOutline (db0.x), Outline (d9),
// Brush (rl) and SolidColor, Placeable (xr1), Placeable.PlacementScope (wr1), the modifier
// nodes that hold offsets, outlines and colours (ck, ml1, ColorAnimationNode, OffsetNode,
// PaddingNode), BasicText's link-range measurables (TextRangeMeasurable). Each holds what is set,
// drawn or placed.
package unnamed

/** GraphicsLayerScope: size is the packed Size, transformOrigin a packed TransformOrigin. */
class GraphicsLayerScope(@JvmField val size: Long = 0L, @JvmField val density: Float = 1f) {
    var scaleX = 1f
    var scaleY = 1f
    var alpha = 1f
    var transformOrigin = 0L
}

open class xr1(@JvmField val width: Int = 0, @JvmField val height: Int = 0)

/** PlacementScope of a parent [parentWidth] wide; placed records (placeable, x, y). */
class wr1(@JvmField val parentWidth: Int = 0, @JvmField val rtl: Boolean = false, @JvmField val density: Float = 1f) {
    @JvmField val placed = ArrayList<List<Any>>()

    fun h(placeable: xr1, x: Int, y: Int, zIndex: Float) { placed += listOf(placeable, x, y) }

    /** roundToPx of a Dp value. */
    fun a0(dp: Float): Int = Math.round(dp * density)

    companion object {
        /** placeRelative at a packed IntOffset. */
        @JvmStatic
        fun n(scope: wr1, placeable: xr1, offset: Long) = l(scope, placeable, (offset shr 32).toInt(), offset.toInt())

        /** place at a packed IntOffset. */
        @JvmStatic
        fun k(scope: wr1, placeable: xr1, offset: Long) = scope.h(placeable, (offset shr 32).toInt(), offset.toInt(), 0f)

        /** placeRelative: x is mirrored in a right-to-left layout. */
        @JvmStatic
        fun l(scope: wr1, placeable: xr1, x: Int, y: Int) =
            scope.h(placeable, if (scope.rtl) scope.parentWidth - placeable.width - x else x, y, 0f)
    }
}

/** A node holding a packed IntOffset. */
class ck(@JvmField var t: Long)

open class d9
open class rl
class SolidColor(@JvmField val value: Long) : rl()

/** ContentDrawScope: a() draws the content; drawn records what was drawn, in order. */
open class a11 {
    @JvmField val drawn = ArrayList<Any?>()
    fun a() { drawn.add("content") }
}

object db0 {
    /** drawOutline$default: mask bit 2 takes the default alpha 1. */
    @JvmStatic
    fun x(scope: a11, outline: d9?, brush: rl, alpha: Float, style: Any?, mask: Int) {
        scope.drawn.add(listOf(outline, brush, if (mask and 4 != 0) 1f else alpha))
    }
}

class ml1(@JvmField var a: d9?)
class ColorAnimationNode(@JvmField val colorAnimation: ub)

/** OffsetNode (x t, y u in Dp; rtlAware v) and the second offset node (rtlAware x). */
class OffsetNode(@JvmField var x: Float, @JvmField var y: Float, @JvmField var rtlAware: Boolean)
class PaddingNode(@JvmField var start: Float, @JvmField var top: Float, @JvmField var rtlAware: Boolean)

/** A measurable of a link range: what it measures to and its offset provider. */
class TextRangeMeasurable(private val placeable: xr1, @JvmField val place: Function0<Any?>?) {
    fun measure() = placeable
}
