/*
 * Records viewed feed items into the view history database and runs the one-time education
 * tooltips that point users to that history. createAndInsertViewHistoryItem converts a FeedItem on
 * a background coroutine, inserts it and raises a global "has items" pref, which showClearDialog
 * lowers again after clearing the database. The tooltip methods read three global pref keys:
 * section edu needs items present and its seen key unset, and home edu also needs the home key
 * unset. A config flag chooses between a local PopoverWindow and UserCommsManager, whose error
 * callback removes both seen keys so the next call tries again.
 */
package flipboard.history

import android.content.Context
import android.view.View
import androidx.core.content.edit
import app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.gui.PopoverWindow
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.startup.UserCommsManager
import util.findActivity
import util.RxUtils
import app.feed.item.Authored
import validitem.Item
import app.feed.item.MediaItem
import app.feed.item.PostItem
import app.feed.item.SectionItem

object ViewHistoryHelper {
    /**
     * apply() writes the flag asynchronously, but later reads through the same shared prefs
     * already see it.
     */
    private fun markHomeEduSeen() {
        SettingsPrefs.getGlobalSharedPrefs().edit().putBoolean(PREF_KEY_HOME_EDU_SEEN, true).apply()
    }

    private fun markEduSeen() {
        SettingsPrefs.getGlobalSharedPrefs().edit().putBoolean(PREF_KEY_EDU_SEEN, true).apply()
    }

    /**
     * Returns at once because the conversion and insert run in GlobalScope, not tied to any
     * screen. Untracked item types, or items with a null label, make fromFeedItem return null, and
     * then neither the insert nor the pref write happens. The has-items flag is written only after
     * the insert call returns, so the edu checks turn true only once an item has actually been
     * inserted.
     */
    fun createAndInsertViewHistoryItem(item: FeedItem) {
        GlobalScope.launch {
            ViewHistoryEntity.fromFeedItem(item)
                ?.also {
                    ViewHistoryDatabase.getInstance().getViewHistoryDao().insert(it)
                    SettingsPrefs.getGlobalSharedPrefs().edit().putBoolean(PREF_KEY_HAS_ITEMS, true).apply()
                }
        }
    }

    /**
     * Returns the title for post, section and media items and null for any other type;
     * fromFeedItem stores this value as the entity's title.
     */
    fun getDomainName(validItem: Item<FeedItem>): String? {
        return when (validItem) {
            is PostItem -> validItem.title
            is SectionItem -> validItem.title
            is MediaItem -> validItem.title
            else -> null
        }
    }

    /**
     * For Authored items this takes the author link's remoteId; a null author link, a null
     * remoteId or a non-Authored item all fall back to the item's description. fromFeedItem stores
     * the result as publisherName.
     */
    fun getSectionId(validItem: Item<FeedItem>): String? {
        return when (validItem) {
            is Authored -> {
                validItem.authorLink?.remoteId
            }

            else -> null
        } ?: validItem.description
    }

    /**
     * The id passed to fromSectionInfo and to getSection must stay identical, since the returned
     * Section is looked up by that string on the current user.
     */
    internal fun getViewHistorySection(context: Context): Section {
        val viewHistoryTitle = context.getString(
            R.string.view_history_section_title
        )
        SectionLauncher.Factory.fromSectionInfo(
            "flipboard/synthetic/view_history",
            viewHistoryTitle,
            null,
            null,
            null
        )
        return FlipboardManager.instance.currentUser.getSection("flipboard/synthetic/view_history")
    }

    fun showClearDialog(
        context: Context,
        historyDatabase: ViewHistoryDatabase,
        onClearCallback: () -> Unit
    ) {
        // This tap event is submitted before the dialog appears, so it is logged even when the
        // user then cancels.
        val event =
            UsageEvent.create(
                UsageEvent.EventAction.tap_action,
                UsageEvent.EventCategory.general
            )
        event.set(
            UsageEvent.CommonEventData.type,
            UsageEvent.EventDataType.clear_view_history
        )
        event.set(
            UsageEvent.CommonEventData.nav_from,
            "layout_nav_bar"
        )
        event.submit()

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.clear_view_history_title)
            .setMessage(R.string.clear_view_history_message)
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(
                R.string.clear_button
            ) { _, _ ->
                onClearCallback.invoke()
                FlipboardManager.instance.subscribeFunctionIo {
                    historyDatabase.clearAll()
                    SettingsPrefs.getGlobalSharedPrefs().edit().putBoolean(PREF_KEY_HAS_ITEMS, false).apply()
                }

                val confirmEvent =
                    UsageEvent.create(
                        UsageEvent.EventAction.tap_action,
                        UsageEvent.EventCategory.general
                    )
                confirmEvent.set(
                    UsageEvent.CommonEventData.type,
                    UsageEvent.EventDataType.clear_view_history_confirmed
                )
                confirmEvent.set(
                    UsageEvent.CommonEventData.nav_from,
                    "layout_nav_bar"
                )
                confirmEvent.submit()
            }
            .show()
    }

    private fun shouldShowEdu(): Boolean {
        // True only when the section tooltip was never marked seen and at least one item was
        // inserted since the last clear.
        return !SettingsPrefs.getGlobalSharedPrefs().getBoolean(PREF_KEY_EDU_SEEN, false) &&
            SettingsPrefs.getGlobalSharedPrefs().getBoolean(PREF_KEY_HAS_ITEMS, false)
    }

    private fun shouldShowHomeEdu(): Boolean {
        return shouldShowEdu() && !SettingsPrefs.getGlobalSharedPrefs().getBoolean(PREF_KEY_HOME_EDU_SEEN, false)
    }

    /**
     * Shows tooltip for Profile tab icon on Home
     */
    fun showProfileTabTooltip(anchorView: View): Boolean {
        // Returns true whenever the home edu conditions hold, even though the UserComms path shows
        // its message asynchronously and may still fail. In the popover path the home key is set
        // by postTooltip's dismiss handler; in the UserComms path onSuccess sets it and onError
        // clears both keys.
        return if (shouldShowHomeEdu()) {
            if (ConfigManager.getConfig().getDisableUserCommsApi()) {
                postTooltip(
                    anchorView,
                    R.string.history_profile_tab_tooltip_text,
                    UsageEvent.ItemType.history_profile_tab_tooltip
                )
            } else {
                UserCommsManager.showUserCommById(findActivity(anchorView),
                    "history_profile_tab_tooltip", anchorView, onError = { _ ->
                    // reset both the home and section edu shown prefs to try again next time
                    SettingsPrefs.getGlobalSharedPrefs().edit {
                        remove(
                            ViewHistoryHelper.PREF_KEY_EDU_SEEN
                        )
                        remove(
                            ViewHistoryHelper.PREF_KEY_HOME_EDU_SEEN
                        )
                    }
                }, onSuccess = {
                    markHomeEduSeen()
                })
            }
            true
        } else {
            false
        }
    }

    /**
     * Shows the view history tooltip if the user has items in view history
     * and hasn't seen the tooltip yet
     */
    fun showHistoryTooltip(anchorView: View) {
        // In the popover path the edu key is marked seen right after posting, before the tooltip
        // is even drawn. Because postTooltip's dismiss handler marks the home key, closing this
        // tooltip also stops the Home tooltip from appearing later.
        if (shouldShowEdu()) {
            if (ConfigManager.getConfig().getDisableUserCommsApi()) {
                postTooltip(
                    anchorView,
                    R.string.history_tooltip_text,
                    UsageEvent.ItemType.history_tooltip
                )
                markEduSeen()
            } else {
                UserCommsManager.showUserCommById(findActivity(anchorView),
                    "history_tooltip", anchorView, onError = { _ ->
                    // reset both the home and section edu shown prefs to try again next time
                    SettingsPrefs.getGlobalSharedPrefs().edit {
                        remove(
                            ViewHistoryHelper.PREF_KEY_EDU_SEEN
                        )
                        remove(
                            ViewHistoryHelper.PREF_KEY_HOME_EDU_SEEN
                        )
                    }
                }, onSuccess = {
                    markEduSeen()
                })
            }
        }
    }

    private fun postTooltip(
        anchorView: View,
        textResId: Int,
        type: UsageEvent.ItemType
    ) {
        val context = anchorView.context
        // Captured by the dismiss lambda; it stays null until show() returns, so a dismissal
        // before then sends the close event without time_spent.
        var tooltipShownAtTime: Long? = null

        // Deferring via post runs the popover setup on the anchor's UI thread queue after the
        // current pass rather than inside the caller.
        anchorView.post {
            val transparentColor = RxUtils.getColor(
                context,
                android.R.color.transparent
            )
            val popover =
                PopoverWindow(
                    context,
                    anchorView,
                    PopoverWindow.Orientation.VERTICAL,
                    true,
                    transparentColor,
                    textResId,
                    useDarkStyle = false,
                    onDismiss = {
                        markHomeEduSeen()

                        val closeEvent =
                            UsageEvent.create(
                                UsageEvent.EventAction.exit,
                                UsageEvent.EventCategory.user_comm
                            )
                        closeEvent.set(
                            UsageEvent.CommonEventData.type,
                            UsageEvent.EventDataType.tooltip
                        )
                        closeEvent.set(
                            UsageEvent.CommonEventData.item_type,
                            type
                        )
                        tooltipShownAtTime?.apply {
                            // Elapsed milliseconds between show and dismiss, e.g. shown at 1000
                            // and dismissed at 4500 gives 3500.
                            closeEvent.set(
                                UsageEvent.CommonEventData.time_spent,
                                System.currentTimeMillis() - this
                            )
                        }
                        closeEvent.submit(false)
                    }
                )
            popover.isOutsideTouchable = true
            popover.dismissable = true
            popover.show()
            // Set after show() so the measured time covers only the period the popover was
            // displayed.
            tooltipShownAtTime = System.currentTimeMillis()

            val openEvent =
                UsageEvent.create(
                    UsageEvent.EventAction.enter,
                    UsageEvent.EventCategory.user_comm
                )
            openEvent.set(
                UsageEvent.CommonEventData.type,
                UsageEvent.EventDataType.tooltip
            )
            openEvent.set(
                UsageEvent.CommonEventData.item_type,
                type
            )
            openEvent.submit(false)
        }
    }

    /**
     * All three keys live in the global shared prefs, and their stored names must not change or
     * existing users would see the tooltips again.
     */
    private const val PREF_KEY_EDU_SEEN = "view_history_edu_seen"
    private const val PREF_KEY_HAS_ITEMS = "view_history_has_items"

    /**
     * Pref key for whether the Home screen tooltip has been seen
     */
    private const val PREF_KEY_HOME_EDU_SEEN = "view_history_home_edu_seen"
}
