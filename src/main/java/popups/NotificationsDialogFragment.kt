/*
 * Shows the notifications list in a dialog, creating the view when the dialog's view is created
 * and releasing it when that view is destroyed.
 */
package popups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.notifications.NotificationsView
import dialogs.BaseDialogFragment
import flipboard.activities.FlipboardActivity
import util.findActivity

/**
 * The user's notifications, shown as a dialog (from the tablet toc).
 */
class NotificationsDialogFragment : BaseDialogFragment() {
    private var notificationsView: NotificationsView? = null

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        // The inflater's context must resolve to a FlipboardActivity, or this cast throws.
        val view = NotificationsView(inflater.context.findActivity() as FlipboardActivity)
        notificationsView = view
        return view.view
    }

    override fun onDestroyView() {
        // Stops the list's subscription and drops the reference, so no updates reach the destroyed
        // view.
        notificationsView?.cancelSubscription()
        notificationsView = null
        super.onDestroyView()
    }
}
