// Stands in for Compose's Android popup window (PopupLayout, its window manager and parameters)
// and LazyListScope's builder, as DispatchFunction calls them.
package unnamed

import android.view.View
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.unit.LayoutDirection

/** The window manager a popup is added to. */
class PanelContainer {
    @JvmField val views = ArrayList<PopupLayout>()

    fun addView(view: PopupLayout, index: Int) = views.add(index.coerceIn(0, views.size), view)
    fun removeView(view: PopupLayout) = views.remove(view)
}

/** PopupProperties. */
class PageState(@JvmField val focusable: Boolean = false)

/** The popup's layout direction. */
class Arguments(@JvmField val direction: LayoutDirection = LayoutDirection.Ltr)

/**
 * PopupLayout: added to its container, then given its parameters; it follows its host view and is
 * positioned with its PopupPositionProvider.
 */
class PopupLayout(
    @JvmField val container: PanelContainer? = null,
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

    fun updatePosition() {
        positionUpdates++
        positionedWith = provider
    }

    @JvmField var onDismissRequest: Function0<Any?>? = null
    @JvmField var properties: PageState? = null
    @JvmField var testTag: String? = null
    @JvmField var direction: Arguments? = null

    fun updateParameters(page: Function0<Any?>?, pageState: PageState, key: String, arguments: Arguments) {
        onDismissRequest = page
        properties = pageState
        testTag = key
        direction = arguments
    }

    fun dismiss() {
        container!!.removeView(this)
    }
}

/** LazyListScope as the builder gets it: its intervals (item count and content). */
class ListBuilder {
    @JvmField val items = Intervals()

    /** item(key, contentType, content): one item. */
    fun header(key: String, contentType: String, content: ComposableLambda) =
        items.add(1, listOf(key, contentType, content))
}

/** The intervals of a lazy list. */
class Intervals {
    @JvmField val counts = ArrayList<Int>()
    @JvmField val contents = ArrayList<Any?>()

    fun add(count: Int, content: Any?) {
        counts.add(count)
        contents.add(content)
    }
}
