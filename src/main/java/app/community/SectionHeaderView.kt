/*
 * Provides a FrameLayout header for a section. It inflates its own layout, and bindSection fills
 * the title, author description, background image and a metric bar. Metrics come from the first
 * magazine sidebar group that has items and a non-empty metric list, with the subscription bound
 * to the hosting activity. A tap on the "contributors" metric opens the full member list, but only
 * for logged-in users.
 */
package app.community

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import util.bindToActivity
import util.findActivity
import util.RxUtils
import util.RxUtils.applyText
import util.RxUtils.observeOnMain
import util.RxUtils.resolveColor
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.board.showViewAllMembers
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import res.ColorIds
import res.DimenRes
import res.LayoutIds
import res.ViewIds

class SectionHeaderView(context: Context) : FrameLayout(context) {
    private val titleTextView: TextView by bindView(ViewIds.section_header_title)
    private val subtitleTextView: TextView by bindView(ViewIds.section_header_subtitle)
    private val backgroundImageView: FLMediaView by bindView(ViewIds.section_header_background)
    private val metricBar: MetricBar by bindView(ViewIds.section_header_metric_bar)

    init {
        LayoutInflater.from(context).inflate(LayoutIds.section_header, this)
        (titleTextView.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
            if (FlipboardManager.instance.isTabletMode) resources.getDimensionPixelOffset(DimenRes.section_header_tablet_top_margin) else 0

        // Selected and unselected metrics use the same color, so the bar shows no visual selection
        // state.
        val colorRes = ColorIds.section_header_metric_text
        metricBar.selectedTextColor = context.resolveColor(colorRes)
        metricBar.unselectedTextColor = context.resolveColor(colorRes)
    }

    fun bindSection(section: Section) {
        titleTextView.applyText(section.title)

        subtitleTextView.applyText(section.meta.authorDescription)

        val imageUrl = section.imageUrl
        // Without an image URL the background view is left untouched.
        if (imageUrl != null) {
            ImageLoader.createRequestFactory(context)
                .fromUrl(imageUrl)
                .intoMediaView(backgroundImageView)
        }

        // Every call to bindSection starts a new subscription and replaces the click listener.
        section.sidebarGroupsObservable
            .map { sidebarGroups ->
                // Keep only magazine groups rendered in the sidebar that have items
                sidebarGroups.filter { group ->
                    val showInHeader =
                        group.usageType == "magazines" && group.renderHints.firstOrNull { it.type == "sidebar" } != null
                    showInHeader && group.items != null
                }
            }
            .bindToActivity(findActivity(this))
            .observeOnMain()
            .doOnNext { sidebarGroups ->
                val sidebarGroup = sidebarGroups.firstOrNull { !it.metrics.isNullOrEmpty() }

                if (sidebarGroup != null) {
                    metricBar.setMetrics(
                        sidebarGroup.metrics,
                        { false }
                    )
                }
            }
            .subscribe()


        // The listener receives the clicked metric's type. Logged-out users get no response to any
        // metric tap.
        metricBar.onMetricClickListener = {
            val isPublicView = FlipboardManager.instance.currentUser.isLoggedOut
            if (!isPublicView) {
                if (it == "contributors") {
                    showViewAllMembers(
                        findActivity(this),
                        section,
                        "layout"
                    )
                }
            }
        }
    }
}
