/*
 * Calls the user comms manager's add-to-home prompt for the section only when isFollowed is true;
 * activity and navFrom are passed through, and false does nothing.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import app.startup.UserCommsManager

object FollowTopicHelper {

    fun followTopicIfNeeded(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String, isFollowed: Boolean) {
        if (isFollowed) {
            UserCommsManager.showAddMagazineToHome(activity, followedTopicSection, navFrom)
        }
    }
}
