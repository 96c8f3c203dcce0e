package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.gui.CustomToast
import flipboard.model.Magazine
import flipboard.service.FeedUpdater
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.StringIds

/**
 * Implements the [FlapClient.FlapCallback] interface to handle
 * the response from removing the current user from a group magazine.
 *
 * @param magazine The magazine from which the user was removed
 * @param section The section containing the magazine
 * @param activity The FlipboardActivity that initiated the removal
 */
class RemoveSelfCallback(
    private val magazine: Magazine,
    private val section: Section,
    private val activity: FlipboardActivity
) : FlapClient.FlapCallback<Map<String, Any>> {

    /**
     * Called when the remove contributor request has succeeded.
     *
     * @param value The response value from the API
     */
    override fun onSuccess(value: Map<String, Any>) {
        FlipboardManager.instance.currentUser.fetchMagazines()
        // If the magazine is still visible, the section is refreshed in place. Otherwise the
        // screen is closed.
        if (magazine.isMagazineVisible) {
            FeedUpdater.refreshSection(section, false, false)
        } else {
            // Close this activity if the user does not have access to it any longer.
            if (activity.isResumed) {
                // The screen is finished only while resumed; if it is not resumed, it stays open.
                FlipboardManager.instance.runOnMainThread { activity.finish() }
            }
        }
    }

    /**
     * Called when the remove contributor request has failed.
     *
     * @param message An error message describing the failure
     */
    override fun onError(message: String?) {
        // The error toast is shown only while the activity is resumed; otherwise the failure is
        // not shown to the user.
        if (activity.isResumed) {
            CustomToast.showToastOnActivity(activity, activity.getString(StringIds.error_generic))
        }
    }
}
