// Stand-in for Compose UI's ComposeScrollCaptureCallback (the Android UI host's scroll capture):
// it records each capture request and captures the part of the request inside its viewport.
package unnamed

import android.view.ScrollCaptureSession
import kotlin.coroutines.Continuation

class ScrollCaptureHandler(val viewport: IntBounds) {
    val requests = mutableListOf<IntBounds>()

    fun captureImage(session: ScrollCaptureSession?, area: IntBounds, completion: Continuation<Any?>): Any? {
        requests += area
        return area.intersect(viewport)
    }
}
