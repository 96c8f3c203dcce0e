package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import ek.PageLifecycle
import flipboard.gui.section.SectionState
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A discovery module on a section page: keeps the section and module item it was bound to and
 * lets the subclass fill its views in [bind].
 */
abstract class BaseModuleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), CarouselPage, PageLifecycle {

    var section: Section? = null
    lateinit var feedItem: FeedItem
    var sectionViewUsageTracker: SectionState? = null
    var isActive = false
        private set

    protected abstract fun bind()

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        if (item == null) return
        this.section = section
        feedItem = item
        bind()
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    open fun setActive(isActive: Boolean): Boolean {
        this.isActive = isActive
        return isActive
    }

    override fun onPageVisibilityChanged(visible: Boolean): Boolean = setActive(visible)
}
