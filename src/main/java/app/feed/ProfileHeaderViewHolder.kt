/*
 * Shows a profile header and a metric bar for a section, routing follower and metric taps to the
 * section action handler. bind fills the header from the section, then subscribes to the section's
 * sidebar groups, tied to the item view, to fill the metric bar when metrics arrive.
 */
package app.feed

import android.view.LayoutInflater
import android.view.ViewGroup
import app.messaging.NoOpConsumer
import res.LayoutIds
import res.StringIds
import res.ViewIds
import app.startup.SectionActions
import util.bindToView
import dk.StringFormatter
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.Metric
import flipboard.service.Section

class ProfileHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) :
    BaseItemViewHolder(
        LayoutInflater.from(parent.context).inflate(
            LayoutIds.header_profile,
            parent,
            false
        )
    ),
    ActivePageRecyclerViewWrapper.ActivePageItem {

    private val profileHeader: ProfileHeaderView =
        itemView.findViewById(ViewIds.header_profile_header)
    private val metricBar: MetricBar = itemView.findViewById(ViewIds.header_profile_metric_bar)

    init {
        with(profileHeader) {
            onFollowersClickListener = { actionHandler.onMetricSelected("follower") }
        }
        with(metricBar) {
            onMetricClickListener = { metricType -> actionHandler.onMetricSelected(metricType) }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        with(profileHeader) {
            bindSection(section)
        }
        // A placeholder metric fills the bar until real metrics arrive; it is removed just before
        // the real ones are set.
        metricBar.addMetricView(Metric("placeholder", "", 0, ""))

        // Uses the first sidebar group that has metrics; the follower metric is taken out and
        // shown in the header as formatted text, and at most four of the remaining metrics reach
        // the bar.
        section.sidebarGroupsObservable.doOnNext { sidebarGroups ->
            sidebarGroups.firstOrNull { it.metrics != null }?.metrics?.asSequence()
                ?.filterNot {
                    // The follower count goes to the profile header instead of the metric bar
                    val isFollower = it.type == "follower"
                    if (isFollower) {
                        profileHeader.setFollowersCount(StringFormatter.format(
                            itemView.resources.getString(StringIds.followers_count_format),
                            it.value
                        ))
                    }
                    isFollower
                }?.take(4)?.toList()?.let { sortedMetrics ->
                    metricBar.removeMetric("placeholder")
                    metricBar.setMetrics(sortedMetrics) { metricType ->
                        "articles" == metricType
                    }
                    // The articles metric is selected by default.
                    metricBar.selectedMetric = "articles"
                }
        }.bindToView(itemView).subscribe(NoOpConsumer())
    }
}
