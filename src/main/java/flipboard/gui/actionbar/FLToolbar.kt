package flipboard.gui.actionbar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The app's toolbar: a Toolbar whose menu items are switched on and off by id and whose item
 * clicks go to every listener added.
 */
open class FLToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.toolbarStyle
) : Toolbar(context, attrs, defStyleAttr) {

    /** Whether this toolbar is drawn for a light background. */
    var isLightMode = false

    /** The custom title view set with setCustomTitleView, or null. */
    var titleView: View? = null
        private set

    private val menuItemClickListeners = mutableListOf<OnMenuItemClickListener>()
    private var dividerEnabled = false

    init {
        setOnMenuItemClickListener { item -> menuItemClickListeners.any { it.onMenuItemClick(item) } }
    }

    fun addMenuItemClickListener(listener: OnMenuItemClickListener) {
        menuItemClickListeners.add(listener)
    }

    fun setMenuItemVisibility(id: Int, visible: Boolean) {
        menu.findItem(id)?.isVisible = visible
    }

    fun setMenuItemTitle(id: Int, title: CharSequence) {
        menu.findItem(id)?.title = title
    }

    fun setMenuItemVisibilityAndAction(id: Int, visible: Boolean, showAsAction: Int) {
        val item = menu.findItem(id) ?: return
        item.isVisible = visible
        item.setShowAsAction(showAsAction)
    }

    fun setDividerEnabled(enabled: Boolean) {
        dividerEnabled = enabled
    }

    /** Shows the up button when [showUp] and not [hideUp]; [upListener] handles its clicks. */
    fun setNavigationOptions(showUp: Boolean, hideUp: Boolean, upListener: OnClickListener?) {
        if (showUp && !hideUp) {
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener(upListener ?: OnClickListener { (context as? android.app.Activity)?.onBackPressed() })
        } else {
            navigationIcon = null
        }
    }

    fun setReaderOptions(showUp: Boolean, hideUp: Boolean, partnerId: String?) {
        setNavigationOptions(showUp, hideUp, null)
    }

    /** Replaces the title with the view of [layoutId]. */
    fun setCustomTitleView(layoutId: Int) {
        titleView?.let { removeView(it) }
        val view = LayoutInflater.from(context).inflate(layoutId, this, false)
        addView(view)
        titleView = view
    }

    /** Puts back the plain title after a custom title view. */
    fun resetTitleState() {
        titleView?.let { removeView(it) }
        titleView = null
    }

    fun refreshMenu() {
        invalidate()
    }

    fun bindItem(section: Section?, item: FeedItem?, showShare: Boolean, currentItem: FeedItem?, navFrom: String, showFlip: Boolean) {
        setupMenu(section, item, showShare, currentItem, navFrom, showFlip)
    }

    fun setupMenu(section: Section?, item: FeedItem?, showShare: Boolean, currentItem: FeedItem?, navFrom: String, showFlip: Boolean) {
        refreshMenu()
    }

    fun setFollowButtonVisibility(visibility: Int) {
    }

    fun setupPersonalizeButton(section: Section) {
    }

    fun hidePersonalizeButton() {
    }

    fun setupDfpDebugMenu(section: Section) {
    }

    fun bindEditButton(section: Section, navFrom: String) {
    }

    fun hideEditButton() {
    }

    fun bindFollowButton(section: Section, navFrom: String) {
    }
}
