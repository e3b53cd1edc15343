/*
 * Passes leftover scroll and fling on to a SourceHolder only while flag is true, and otherwise
 * consumes nothing.
 */
package unnamed

import androidx.compose.ui.unit.Velocity

class ThrottledSource(
    val source: SourceHolder,
    var flag: Boolean
):SourceRead {
    override fun afterScroll(kind: Int, consumed: Long, available: Long): Long {
        // Scroll is also skipped while the scroll state is already scrolling. The delta is
        // converted to the axis and direction-adjusted, then scrolled, then adjusted and converted
        // back.
        return if(flag && !source.scrollState.isScrolling()){
            source.fromAxisDelta(
                source.applyDirection(
                    source.scrollState.scrollBy(source.applyDirection(source.toAxisDelta(available)))
                )
            )
        }else{
            0L
        }
    }

    // Returns the part of the available velocity that the fling did not use
    override suspend fun afterFling(consumed: Velocity, available: Velocity): Velocity {
        return if(flag){
            // When locked, left is Zero, so the whole available velocity is returned.
            val left = if (!source.locked) source.fling(available) else Velocity.Zero
            available - left
        }else{
            Velocity.Zero
        }
    }
}
