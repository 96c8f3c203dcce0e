/*
 * Shows a dialog saying the favorites are full, with the given action formatted into the body. The
 * primary action opens FavoritesReorderSheet, tagged favorites_full, and passes onComplete to it;
 * the secondary action only cancels.
 */
package flipboard.gui.board

import dk.StringFormatter
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.toolbox.usage.UsageEvent
import res.R

fun showFavoritesFullAlert(
    activity: FlipboardActivity,
    action: String?,
    onComplete: (() -> Unit)?
) {
    val title = activity.getString(R.string.favorites_full_alert_title)
    val body = StringFormatter.format(
        activity.getString(R.string.favorites_full_alert_body),
        action
    )

    val dialog = ActionDialog
        .build(activity, title, body)
        .apply {
            setPrimaryActionRes(R.string.favorites_full_alert_primary_action) {
                FavoritesReorderSheet(activity, UsageEvent.MethodEventData.favorites_full, onComplete)
                    .show()
            }
            setSecondaryActionRes(R.string.cancel)
        }

    dialog.show()
}
