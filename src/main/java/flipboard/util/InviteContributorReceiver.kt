/*
 * Lets an invite-contributor action be delivered later as a broadcast. createIntent packs the
 * magazine ids, invite link and navigation source into an explicit intent for this receiver, and
 * onReceive reads the same four extras back under the same keys.
 */
package flipboard.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.startup.MagazineActions
import flipboard.toolbox.usage.UsageEvent

/**
 * Forwards invite-contributor broadcasts, together with their magazine extras, to the magazine actions.
 */
class InviteContributorReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Nothing is submitted when the intent carries no extras, and a single missing extra is
        // passed on as null.
        intent.extras?.let { extras ->
            MagazineActions.submitEmailShare(
                UsageEvent.EventAction.invite_contributor,
                extras.getString("extra_magazine_remote_id"),
                extras.getString("extra_magazine_partner_id"),
                extras.getString("extra_magazine_invite_link"),
                extras.getString("extra_nav_from")
            )
        }
    }

    companion object {

        fun createIntent(context: Context, remoteId: String, partnerId: String?, inviteLink: String, navFrom: String): Intent {
            val intent = Intent(context, InviteContributorReceiver::class.java)
            intent.putExtra("extra_magazine_remote_id", remoteId)
            intent.putExtra("extra_magazine_partner_id", partnerId)
            intent.putExtra("extra_magazine_invite_link", inviteLink)
            intent.putExtra("extra_nav_from", navFrom)
            return intent
        }
    }
}
