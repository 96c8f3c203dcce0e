/*
 * Binds a topic feed header. It shows or hides the subsections bar depending on whether the item
 * lists topics, and it sets the hash-prefixed topic title. It also subscribes to the topic's
 * follower metric, so the follower count text updates on the main thread, for as long as
 * bindToView keeps the subscription tied to the item view.
 */
package app.feed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.messaging.NoOpConsumer
import res.LayoutIds
import res.ViewIds
import app.startup.SectionActions
import util.bindToView
import app.startup.prefixWithColoredHash
import util.RxUtils
import flipboard.gui.ActivePageRecyclerViewWrapper.ActivePageItem
import flipboard.gui.section.AvatarDrawables
import flipboard.service.Section
import flipboard.space.SubsectionsBarState
import flipboard.space.TopicSpaceSubsectionsBar

class TopicHeaderViewHolder(parent: ViewGroup, private val savedState: SubsectionsBarState.SavedState?, private val actionHandler: SectionActions) : BaseItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.feed_header_topic, parent, false)), ActivePageItem {

    private val titleView: TextView = itemView.findViewById(ViewIds.feed_header_topic_title)
    private val followersView: TextView = itemView.findViewById(ViewIds.feed_header_topic_followers_count)
    private val subsectionsBar: TopicSpaceSubsectionsBar = itemView.findViewById(ViewIds.feed_header_topic_subsections_bar)

    override fun bind(packageItem: PackageItem, section: Section) {
        val item = packageItem as FeedHeaderTopicItem
        if (!item.topics.isNullOrEmpty()) {
            subsectionsBar.setSubsectionBarVisible(true)
            // Selections go to the action handler, and the bar also receives the saved state from
            // construction and the bound section's remote id.
            subsectionsBar.setSubsections(item.topics, section.remoteId, savedState, actionHandler::onSubsectionSelected)
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }

        // Falls back to the bound section when the header item names no section of its own.
        val topic = item.section ?: section
        titleView.text = topic.title?.prefixWithColoredHash()
        // A metric with no value maps to an empty string, which clears the count text.
        val followerCount = topic.observeMetrics("follower").map { m ->
            m.value?.let { AvatarDrawables.followerCountText(itemView.context, it) } ?: ""
        }
        RxUtils.mainThread(followerCount).doOnNext {
            RxUtils.setText(followersView, it)
        }.bindToView(itemView).subscribe(NoOpConsumer())
    }
}
