// Stand-in for Compose UI's ComposeScrollCaptureCallback (the Android UI host's scroll capture):
// it records each capture request and captures the part of the request inside its viewport.
package unnamed

import android.view.ScrollCaptureSession
import androidx.compose.ui.unit.IntRect
import kotlin.coroutines.Continuation

class ComposeScrollCaptureCallback(val viewportBoundsInWindow: IntRect) {
    val requests = mutableListOf<IntRect>()

    fun onScrollCaptureImageRequest(session: ScrollCaptureSession?, captureArea: IntRect, completion: Continuation<Any?>): Any? {
        requests += captureArea
        // Draws nothing, while Compose's callback renders the area into the session's surface.
        return captureArea.intersect(viewportBoundsInWindow)
    }
}
