/*
 * Turns one short, still tap on laid-out text into a call to a handler with the annotation under
 * it. invoke waits for the first down, follows that pointer until it is released, and accepts the
 * gesture only when it stayed within touch slop and ended before the long-press timeout. rawHitAt
 * then finds the character at the release point in the layout held in the first slot of
 * textLayout, and checks that point against that character's box.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.text.AnnotatedString

/** Waits for a tap on the text and passes the item found under the tap position to [linkHandler]. */
internal class TextTapHandler(private val textLayout: Closure, private val source: AnnotatedText, private val linkHandler: (Any?) -> Any?) {
    suspend operator fun invoke(scope: AwaitPointerEventScope) {
        val down = TapGestureDetector.awaitFirstDown(scope, false, PointerEventPass.Final)
        val downId = down.id
        val downPosition = down.position
        val downUptimeMillis = down.uptimeMillis

        // Once any reported move goes past touch slop, this stays set, even if the pointer later
        // comes back.
        var exceededTouchSlop = false
        var lastEvent: PointerInputChange?
        // Follows the pointer that went down until it is released or no longer reported.
        do {
            lastEvent = scope.awaitPointerEvent(PointerEventPass.Final).changes.firstOrNull { it.id == downId }
            if (lastEvent != null) {
                val moveOffset = OffsetMath.minus(lastEvent.position, downPosition)
                if (OffsetMath.getDistance(moveOffset) > scope.viewConfiguration.touchSlop) exceededTouchSlop = true
            }
        } while (lastEvent != null && lastEvent.pressed)

        // If the pointer stops being reported, lastEvent ends up null, so no tap is produced.
        val tapPosition =
            if (
                lastEvent != null &&
                    !exceededTouchSlop &&
                    lastEvent.uptimeMillis - downUptimeMillis < scope.viewConfiguration.longPressTimeoutMillis
            ) {
                Offset(lastEvent.position)
            } else {
                null
            }
        if (tapPosition != null) rawHitAt(scope, tapPosition.packedValue)?.let { linkHandler(it.item) }
    }

    private fun rawHitAt(scope: AwaitPointerEventScope, packedPosition: Long): AnnotatedString.Range<Any?>? {
        val entry = (textLayout.value as Array<TextLayoutResult?>)[0] ?: return null
        val content = entry.layoutInput.text
        val slop = scope.viewConfiguration.touchSlop / 2f
        val position = Offset.Zero
        val size = entry.size
        if (content.text.isEmpty()) return null

        // The position packs x in the high 32 bits and y in the low 32 bits as float bits. size
        // packs width and height the same way, but as integers.
        val x = Float.fromBits((packedPosition shr 32).toInt())
        if (x < 0f) return null

        val y = Float.fromBits((packedPosition and 0xffffffffL).toInt())
        if (y < 0f || x > (size shr 32).toInt().toFloat() || y > (size and 0xffffffffL).toInt().toFloat()) return null

        val rawOffset = entry.multiParagraph.getOffsetForPosition(packedPosition)
        // The offset closest to the tap can fall just after the tapped character, so the offset
        // before it is tried as well.
        val candidates = intArrayOf(rawOffset, rawOffset - 1)

        candidates.forEach { offset ->
            if (offset < 0 || offset > content.lastIndex) return@forEach
            // A low surrogate is the second half of a pair, so stepping back one keeps the lookup
            // on the start of the pair.
            val safeOffset =
                if (content.text[offset].isLowSurrogate()) offset - 1
                else offset
            if (safeOffset < 0) return@forEach
            AnnotatedRanges.rangeAt(source, safeOffset)?.let {
                val glyphBox = entry.getBoundingBox(safeOffset)
                // The box is widened by half the touch slop on each side. For example, a slop of 8
                // gives a margin of 4 pixels.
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
