// Stands in for Compose's Android popup window (PopupLayout and the WindowManager it is added to)
// and LazyListScope's LazyListIntervalContent, as DispatchFunction calls them.
package unnamed

import android.view.View
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.unit.LayoutDirection

/** The WindowManager a popup is added to. */
class WindowManager {
    @JvmField val views = ArrayList<PopupLayout>()

    /**
     * The index is clamped to the list bounds; Android's WindowManager.addView takes layout
     * parameters, not an index.
     */
    fun addView(view: PopupLayout, index: Int) = views.add(index.coerceIn(0, views.size), view)
    fun removeView(view: PopupLayout) = views.remove(view)
}

/**
 * PopupLayout: added to its window manager, then given its parameters; it follows its host view
 * and is positioned with its PopupPositionProvider.
 */
class PopupLayout(
    @JvmField val windowManager: WindowManager? = null,
    @JvmField val index: Int = 0,
    content: (Composer, Int) -> Unit = { _, _ -> },
) : ChildUpdater(content) {
    /** The composable entry form that ActionDispatcher calls with update(changed, composer). */
    constructor(content: (Composer, Int) -> Unit) : this(null, 0, content)

    constructor(hostView: View) : this(null, 0) {
        this.hostView = hostView
    }

    lateinit var hostView: View
    @JvmField val locationOnScreen = IntArray(2)
    var isAttachedToWindow = true
    var positionUpdates = 0
    var provider: PopupPositionProvider? = null
    var positionedWith: PopupPositionProvider? = null

    fun setPositionProvider(provider: PopupPositionProvider) { this.provider = provider }

    // Only counts the call and records the provider, whereas Compose's PopupLayout computes the
    // window position with the provider and updates the window layout.
    fun updatePosition() {
        positionUpdates++
        positionedWith = provider
    }

    @JvmField var onDismissRequest: Function0<Any?>? = null
    @JvmField var properties: PopupProperties? = null
    @JvmField var testTag: String? = null
    @JvmField var direction: LayoutDirection? = null

    fun updateParameters(onDismissRequest: Function0<Any?>?, properties: PopupProperties, testTag: String, layoutDirection: LayoutDirection) {
        this.onDismissRequest = onDismissRequest
        this.properties = properties
        this.testTag = testTag
        direction = layoutDirection
    }

    fun dismiss() {
        windowManager!!.removeView(this)
    }
}

/** LazyListIntervalContent, the LazyListScope the builder gets: its intervals (item count and content). */
class LazyListIntervalContent {
    @JvmField val intervals = MutableIntervalList()

    /** item(key, contentType, content): one item. */
    fun item(key: String, contentType: String, content: ComposableLambdaImpl) =
        intervals.addInterval(1, listOf(key, contentType, content))
}

/** MutableIntervalList: the intervals of a lazy list. */
class MutableIntervalList {
    @JvmField val counts = ArrayList<Int>()
    @JvmField val contents = ArrayList<Any?>()

    fun addInterval(count: Int, content: Any?) {
        counts.add(count)
        contents.add(content)
    }
}
