/*
 * Shares a section to the flipboard service by converting it into a feed section link whose source
 * URL comes from a received pair.
 */
package flipboard.util

import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.utils.ConversionHelper
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer

internal class SharedLinkConsumer(private val section: Section, private val activity: FlipboardActivity, private val origin: String, private val position: Int) : Consumer<Pair<String, String>> {

    override fun accept(tuple: Pair<String, String>) {
        // Only the pair's second value is used; the first is ignored.
        val sourceURL = tuple.second
        val feedSectionLink: FeedSectionLink = ConversionHelper.sectionToFeedSectionLink(section, section.getFeedType())
        feedSectionLink.sourceURL = sourceURL
        // The section link is wrapped in a new FeedItem so the share path receives it as an item.
        SocialActions.shareToService(activity, activity.contentView, "flipboard",
                section, FeedItem(feedSectionLink), origin, null)
    }

}
