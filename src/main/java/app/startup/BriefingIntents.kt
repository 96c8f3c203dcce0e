/*
 * Routes briefing actions (opening the app, opening a section, sharing an item) to the separately
 * installed flipboard.app package, to its Play Store listing, or to in-app screens. Each public
 * method checks whether the shared FlipboardManager's user is signed in and whether flipboard.app
 * is installed, then starts the chosen activity. Except where it falls back to in-app section or
 * flip screens, it then records the target through submitOpenEvent.
 */
package app.startup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.section.ActionInfo
import flipboard.gui.section.SectionActionRouter
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigation
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import res.AnimIds
import util.isInstalled

object BriefingIntents {

    /**
     * Signed-out users get the local LaunchActivity (logged as briefing), and signed-in users get
     * flipboard.app's launcher alias if it is installed. Otherwise they get the store listing
     * tagged with campaign.
     */
    @JvmStatic
    fun openBriefing(context: Context, navFrom: String, campaign: String) {
        val intent: Intent
        val target: UsageEvent.TargetId

        val fm = FlipboardManager.instance
        if (!fm.currentUser.isSignedIn) {
            intent = LaunchActivity.createIntent(context, navFrom)
            target = UsageEvent.TargetId.briefing
        } else if (context.packageManager.isInstalled("flipboard.app")) {
            target = UsageEvent.TargetId.flipboard
            // NEW_TASK is needed because context may not be an Activity; CLEAR_TASK gives the
            // other app a fresh task.
            intent = Intent()
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .setClassName("flipboard.app", "flipboard.activities.LaunchActivityAlias")
        } else {
            intent = buildPlayStoreIntent(campaign)
            target = UsageEvent.TargetId.play_store
        }
        // The event is submitted only after startActivity returns, so nothing is logged if
        // starting the activity throws.
        context.startActivity(intent)
        submitOpenEvent(target, navFrom)
    }

    // region - Open Section
    @JvmStatic
    fun openSectionLink(
            activity: Activity,
            sectionLink: ValidSectionLink,
            openInFlipboard: Boolean,
            navFrom: String,
            originSection: String? = null,
            remoteId: String? = null,
            ad: Ad? = null,
            section: Section? = null, // Pass if you already have the Section.
            campaign: String = "briefing_plus_unknown") {

        val fm = FlipboardManager.instance
        if (fm.currentUser.isSignedIn) {
            if (activity.packageManager.isInstalled("flipboard.app")) {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("flipboard://showSection/${sectionLink.remoteId}")
                    setPackage("flipboard.app")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                activity.startActivity(intent)
                submitOpenEvent(UsageEvent.TargetId.flipboard, navFrom)
            } else if (openInFlipboard) {
                // Open in Briefing
                openSectionFallback(sectionLink, ad, section, activity, navFrom, originSection, remoteId)
            } else {
                activity.startActivity(buildPlayStoreIntent(campaign))
                submitOpenEvent(UsageEvent.TargetId.play_store, navFrom)
            }
        } else {
            openSectionFallback(sectionLink, ad, section, activity, navFrom, originSection, remoteId)
        }
    }

    private fun openSectionFallback(
            sectionLink: ValidSectionLink,
            ad: Ad?,
            section: Section?,
            activity: Activity,
            navFrom: String,
            originSection: String?,
            remoteId: String?) {

        // Launch parameters are built from the link, the optional ad and any Section the caller
        // already has, and the lambda edits the outgoing intent.
        val params = SectionLauncher.Factory.create(sectionLink, ad, section)
        params.start(
            activity,
            navFrom
        ) {
            // Every launch from this path carries extra_launched_from_samsung set to true.
            it.putExtra("extra_launched_from_samsung", true)
        }
        // Called right after start so the enter/stay animation applies to that transition.
        activity.overridePendingTransition(AnimIds.enter, AnimIds.stay)
    }
    // end region - Open Section

    private fun buildPlayStoreIntent(campaign: String): Intent =
        Intent(Intent.ACTION_VIEW).apply {
            // For campaign "x", the referrer value before URL encoding is
            // utm_source=briefing&utm_medium=briefing_plus&utm_campaign=x, and mapOf keeps that
            // order.
            data = Uri.parse("https://play.google.com/store/apps/details").buildUpon()
                .appendQueryParameter("id", "flipboard.app")
                .appendQueryParameter("referrer",
                    mapOf("utm_source" to "briefing",
                          "utm_medium" to "briefing_plus",
                          "utm_campaign" to campaign)
                        .map{(key, value) -> "$key=$value"}
                        .joinToString("&")
                ).build()
            // Pinning the package makes the Play Store app handle the link instead of a browser.
            setPackage("com.android.vending")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

    /**
     * Signed-in users share item.sourceURL as plain text into flipboard.app's share alias, or go
     * to the store if the app is missing. Signed-out users go through the in-app flip flow with
     * the anchor and target views.
     */
    fun launchFlipCompose(
            activity: FlipboardActivity,
            item: FeedItem,
            anchorView: View?,
            targetView: View?,
            navFrom: String,
            campaign: String) {

        val fm = FlipboardManager.instance
        val intent: Intent
        val target: UsageEvent.TargetId
        if (fm.currentUser.isSignedIn) {
            if (activity.packageManager.isInstalled("flipboard.app")) {
                intent = Intent(Intent.ACTION_SEND).apply {
                    putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                    type = "text/plain"
                    setClassName("flipboard.app", "flipboard.activities.ShareActivityAlias")
                }
                target = UsageEvent.TargetId.flipboard
            } else {
                intent = buildPlayStoreIntent(campaign)
                target = UsageEvent.TargetId.play_store
            }
            activity.startActivity(intent)
            submitOpenEvent(target, navFrom)
        } else {
            SectionActionRouter.handleFlipInfo(
                SectionNavigation(activity, null, navFrom),
                ActionInfo.FeedItemInfo(item, anchor = anchorView, target = targetView)
            )
        }
    }

    /**
     * Logs open_flipboard in the general category with the target and the caller's navFrom.
     */
    private fun submitOpenEvent(target: UsageEvent.TargetId, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.general).run {
            set(UsageEvent.CommonEventData.target_id, target)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }
}
