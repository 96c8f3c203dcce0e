package flipboard.util

import android.util.Log
import androidx.fragment.app.DialogFragment
import flipboard.activities.BaseActivity
import flipboard.gui.CustomToast
import flipboard.gui.SocialCardLabels
import app.startup.MagazineActions
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.functions.Consumer
import kk.UsageTracker
import app.startup.IntentNavigator
import app.startup.MagazineHelper
import res.StringIds
import dialogs.DialogListenerAdapter

object SocialActions {
    val logger = FlipLogger.create("SocialActions")

    val manager = FlipboardManager.instance

    /**
     * On success, submits a share usage event and marks the item as shared when the service has a
     * past-tense alert title. On failure, shows a toast with the service's share label.
     */
    class ShareCallback internal constructor(
        private val item: FeedItem,
        private val section: Section,
        private val service: ConfigService,
        private val navFrom: String,
        private val activity: BaseActivity
    ) : FlapClient.FlapCallback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            val log = logger
            if (log.isEnabled) {
                Log.i(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "successfully shared ${item.id}")
            }
            // Items that are sections are counted in the section category, all others in the item
            // category.
            val event = UsageTracker.create(if (item.isSection()) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null)
            if (item.isSection()) {
                // For section items, the method field holds the linked section's remote id, which
                // is null when item.section is null.
                event[UsageEvent.CommonEventData.method] = item.section?.remoteid
            }
            event[UsageEvent.CommonEventData.nav_from] = navFrom
            event.submit(true)
            // A null title skips the shared marker but not the usage event.
            val s = service.pastTenseShareAlertTitle()
            if (s != null) {
                // Marking is posted to the main thread because it is given the activity.
                FlipboardManager.instance.runOnMainThread(MarkAsSharedAction(activity, s, item))
            }
        }

        override fun onError(message: String) {
            val log = logger
            if (log.isEnabled) {
                Log.w(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "failed to share ${item.id}: $message")
            }
            CustomToast.showToastOnActivity(activity, SocialCardLabels.getShareActionLabel(activity, service))
        }

    }

    /**
     * Both outcomes submit the same change_cover edit event. The last argument is 1 on success and
     * 0 on failure.
     */
    class CoverPromoteCallback internal constructor(private val section: Section, private val data: UsageEvent.MethodEventData, private val navFrom: String) : FlapClient.FlapCallback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            val log = MagazineHelper.log
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "item has been successfully promoted to cover: $result")
            }
            MagazineActions.submitMagazineEditEvent(section, UsageEvent.EventDataType.change_cover, data, navFrom, 1)
        }

        override fun onError(message: String) {
            val log = MagazineHelper.log
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "promoting to cover has failed: $message")
            }
            MagazineActions.submitMagazineEditEvent(section, UsageEvent.EventDataType.change_cover, data, navFrom, 0)
        }

    }

    class SectionLinkDialogListener constructor(private val mItem: FeedSectionLink) : DialogListenerAdapter() {
        override fun onPositive(dialog: DialogFragment) {
            FlipboardManager.instance.user.muteAuthor(mItem)
        }
    }

    class SocialCardDialogListener constructor(private val activity: BaseActivity) : DialogListenerAdapter() {
        override fun onPositive(dialog: DialogFragment) {
            IntentNavigator.openProfile(activity, "social_card")
        }
    }

    /**
     * Expects a Pair whose first value is the source URL, which may be null. Any other type throws
     * ClassCastException in accept.
     */
    internal class SourceUrlConsumer<T> constructor(private val item: FeedItem, private val activity: BaseActivity?, private val section: Section?, private val navFrom: String?, private val i: Int) : Consumer<Any> {
        fun onSourceUrlPair(pair: Pair<String?, String>) {
            val s = pair.first
            // The URL is stored on the item before the share sheet opens, so the sheet sees it.
            item.sourceURL = s
            shareItemWithSheet(activity, item, section, navFrom, i)
        }

        override fun accept(o1: Any) {
            this.onSourceUrlPair(o1 as Pair<String?, String>)
        }
    }

    /**
     * On success, the section's next refresh is forced, a removal message is posted on the main
     * thread and the local flip count is adjusted. On failure, an error toast is shown.
     */
    class MagazineRemoveCallback internal constructor(private val section: Section, private val item: FeedItem, private val activity: BaseActivity) : FlapClient.FlapCallback<Map<String, Any>> {
        private fun showRemoveError(activity: BaseActivity) {
            // 0 is passed as the icon.
            activity.toastHelper.showWithIcon(0, activity.resources.getString(StringIds.magazine_remove_item_error))
        }

        private fun notifyItemSaved(item: FeedItem) {
            FlipboardManager.instance.user.muteEvents.post(UserSession.ItemMessage(item, StringIds.magazine_item_removed))
        }

        override fun onSuccess(result: Map<String, Any>) {
            val log = MagazineHelper.log
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "item succesfully removed from magazine: $result")
            }
            section.setForceRefresh(true)
            FlipboardManager.instance.runOnMainThreadNow({ notifyItemSaved(item) })
            FlipboardManager.instance.user.adjustLocalFlipCount(false)
        }

        override fun onError(message: String) {
            val log = MagazineHelper.log
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "failure removing item from magazine: $message")
            }
            manager.runOnMainThreadNow({ showRemoveError(activity) })
        }

    }
}
