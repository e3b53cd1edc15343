package unnamed

/** Waits for a tap on the text and passes the item found under the tap position to [linkHandler]. */
internal class TextTapHandler(private val textLayout: Closure, private val source: sb0, private val linkHandler: h0) {
    suspend operator fun invoke(scope: fk2) {
        val down = cl2.a(scope, false, ys1.Final)
        val downId = down.a
        val downPosition = down.c
        val downUptimeMillis = down.b

        // Any move beyond the touch slop from the down position cancels the tap, even if the
        // pointer returns.
        var exceededTouchSlop = false
        var lastEvent: et1?
        // Follows the pointer that went down until it is released or no longer reported.
        do {
            lastEvent = scope.a(ys1.Final).a.firstOrNull { it.a == downId }
            if (lastEvent != null) {
                val moveOffset = si1.e(lastEvent.c, downPosition)
                if (si1.c(moveOffset) > scope.d().d()) exceededTouchSlop = true
            }
        } while (lastEvent != null && lastEvent.d)

        // A tap needs the pointer released, the slop never exceeded, and less time than the
        // timeout since the down.
        val tapPosition =
            if (
                lastEvent != null &&
                    !exceededTouchSlop &&
                    lastEvent.b - downUptimeMillis < scope.d().c()
            ) {
                si1(lastEvent.c)
            } else {
                null
            }
        if (tapPosition != null) rawHitAt(scope, tapPosition.a)?.let { linkHandler.j(it.a) }
    }

    private fun rawHitAt(scope: fk2, packedPosition: Long): nb0? {
        val entry = (textLayout.value as Array<TextLayoutResult?>)[0] ?: return null
        val content = entry.layoutInput.text
        val slop = scope.d().d() / 2f
        val position = dg.a
        val size = entry.size
        if (content.g.isEmpty()) return null

        // The position packs x as float bits in the high 32 bits and y in the low 32.
        val x = Float.fromBits((packedPosition shr 32).toInt())
        if (x < 0f) return null

        val y = Float.fromBits((packedPosition and 0xffffffffL).toInt())
        // Size packs integer width and height the same way.
        if (y < 0f || x > (size shr 32).toInt().toFloat() || y > (size and 0xffffffffL).toInt().toFloat()) return null

        val rawOffset = entry.multiParagraph.getOffsetForPosition(packedPosition)
        // The preceding offset is tried too, for positions that map to the boundary after the
        // tapped character.
        val candidates = intArrayOf(rawOffset, rawOffset - 1)

        candidates.forEach { offset ->
            if (offset < 0 || offset > pi2.X(content)) return@forEach
            // A low surrogate steps back to its high surrogate so the pair is looked up from its
            // start.
            val safeOffset =
                if (content.g[offset].isLowSurrogate()) offset - 1
                else offset
            if (safeOffset < 0) return@forEach
            pb0.d(source, safeOffset)?.let {
                val glyphBox = entry.getBoundingBox(safeOffset)
                if (
                    x >= glyphBox.left - slop &&
                        x <= glyphBox.right + slop &&
                        y >= glyphBox.top - slop &&
                        y <= glyphBox.bottom + slop
                ) return it
            }
        }
        return null
    }
}
