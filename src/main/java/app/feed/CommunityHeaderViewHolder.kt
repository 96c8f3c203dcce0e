/*
 * Renders a community section's header: a background image, the title, an optional author
 * description and a metric bar that fills in asynchronously. Views are looked up once when the
 * holder is built. Each bind call sets the image and text straight away. It then loads the
 * section's sidebar groups on an IO thread, filters them, and applies the first group with metrics
 * on the main thread. Tapping the contributors metric opens a layout through the supplied action
 * handler, unless the current user is read-only.
 */
package app.feed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import util.getColorCompat
import util.observeOnMain
import util.setTextOrGone
import util.subscribeOnIo
import app.messaging.NoOpConsumer
import res.ColorIds
import res.LayoutIds
import res.ViewIds
import app.startup.SectionActions
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Community header item. Displays a background image, title, subtitle and a MetricBar.
 */
class CommunityHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActions
) : BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.LayoutCommunityHeader, parent, false)),
    ActivePageRecyclerViewWrapper.ActivePageItem {

    private val backgroundImage: FLMediaView = itemView.findViewById(ViewIds.HeaderBackgroundImage)
    private val headerTitle: TextView = itemView.findViewById(ViewIds.HeaderTitle)
    private val headerSubtitle: TextView = itemView.findViewById(ViewIds.HeaderSubtitle)
    private val metricBar: MetricBar = itemView.findViewById(ViewIds.HeaderMetricBar)

    init {
        // Selected and unselected colors are both black, so a selected metric shows no color
        // change.
        metricBar.selectedTextColor = itemView.context.getColorCompat(ColorIds.ColorBlack)
        metricBar.unselectedTextColor = itemView.context.getColorCompat(ColorIds.ColorBlack)
        // Read-only users get no response, and any metric type other than "contributors" is
        // ignored.
        metricBar.onMetricClickListener = { metricType ->
            if (!FlipboardManager.instance.currentUser.isReadOnly()) {
                if (metricType == "contributors") {
                    actionHandler.openLayout()
                }
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val imageUrl = section.imageUrl
        if (imageUrl != null) {
            ImageLoader.createRequestFactory(itemView.context).fromUrl(imageUrl).intoMediaView(backgroundImage)
        } else {
            backgroundImage.clearImage()
        }
        headerTitle.text = section.title
        headerSubtitle.setTextOrGone(section.meta.authorDescription)

        // A group is kept only if it has the magazine usage type, at least one render hint of type
        // "sidebar", and a non-null item list. The result is consumed only for its side effect in
        // doOnNext.
        section.getSidebarGroups()
            .subscribeOnIo()
            .map { sidebarGroups ->
                sidebarGroups.filter { sidebarGroup ->
                    sidebarGroup.isMagazineUsageType() &&
                        sidebarGroup.renderHints.any { renderHint -> renderHint.type == "sidebar" } &&
                        sidebarGroup.items != null
                }
            }
            .observeOnMain()
            .doOnNext { sidebarGroups ->
                val firstMetricGroup = sidebarGroups.firstOrNull { !it.metrics.isNullOrEmpty() }
                // If no kept group has non-empty metrics, the metric bar is left as it was.
                if (firstMetricGroup != null) {
                    metricBar.setMetrics(firstMetricGroup.metrics) {
                        false
                    }
                }
            }
            .subscribe(NoOpConsumer())
    }
}
