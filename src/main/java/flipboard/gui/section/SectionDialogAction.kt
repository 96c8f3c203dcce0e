/*
 * Ignores the clicked holder and opens the topic menu for the captured item, section, navFrom and
 * topic links, so it fits wherever a holder callback is expected.
 */
package flipboard.gui.section

import app.startup.ActionListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

class SectionDialogAction(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val list: List<FeedItemOverflowMenu.TopicLink>
) : (ActionListItemHolder) -> Unit {

    override fun invoke(it: ActionListItemHolder) {
        FeedItemOverflowMenu.showTopicMenu(activity, item, section, navFrom, list)
    }
}
