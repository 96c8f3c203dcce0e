/*
 * Shows a placeholder page for a section that has no content. It is a SectionPage built on a
 * synthetic loading group, and its single child is an inflated NoContentView bound to the section.
 * The page never scrolls, and it ignores the start, elapsed-time and score-debug hooks.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import util.RxUtils
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.ColorRes2
import res.LayoutIds

internal class EmptySectionView(context: Context, section: Section, parentSection: Section?, navFrom: String, hideHeader: Boolean = false) : SectionPage(
        context,
        Group(null, SectionPageTemplates.backupTemplate, FeedItem("synthetic-client-unknown-item-type"), Group.GroupType.LOADING).apply {
            /**
             * Set inside apply so the flag is already on the group when the group is passed to the
             * superclass constructor.
             */
            this.hideHeader = hideHeader
        },
        section,
        parentSection,
        null,
        navFrom
) {
    private var noContentView: NoContentView

    override fun onStarted() {
    }

    override fun onElapsed(elapsed: Long) {}

    override fun drawScoreDebug(canvas: Canvas, textPaint: Paint) {
    }

    override val isPageScrollable: Boolean
        get() = false

    init {
        setBackgroundColor(RxUtils.getColor(context,ColorRes2.background))
        noContentView = View.inflate(context,
                LayoutIds.no_content_view, null) as NoContentView
        noContentView.section = section
        addView(noContentView)
    }

    fun stopLoading() {
        // Posted through runOnMainThread so any caller's thread can switch off the loading state
        // on the view.
        FlipboardManager.instance.runOnMainThread { noContentView.setLoading(false) }
    }
}
