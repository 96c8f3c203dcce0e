/*
 * Contract for a page held in a board pager: it exposes its section, feed items, loading state and
 * view, and receives onCreate and onDestroy lifecycle calls. Most members are abstract;
 * layoutMode, setAutoScroll, onAppForegrounded and showContinueSnackbar have defaults.
 * showContinueSnackbar offers to scroll back to a given feed position, either through its own
 * snackbar with enter and exit usage events or through the user comms manager, depending on a
 * config flag.
 */
package flipboard.gui.board

import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData.*
import flipboard.toolbox.usage.UsageEvent.DisplayStyle
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import res.StringIds
import app.startup.UserCommsManager
import util.findActivity

interface FeedBoardPage {
    fun canReturnToTop(): Boolean
    fun isLoading(): Boolean
    fun getSection(): Section?
    fun getFeedItems(): List<FeedItem>
    fun getSavedBundle(): Bundle?

    /**
     * Scrolls to a certain position in the feed.
     */
    fun scrollToPosition(position: Int)
    fun returnToTopOfFeed(animated: Boolean = true)
    fun setLoadingState(isLoading: Boolean, isRefresh: Boolean)
    fun refreshFeed()
    fun onCreate(savedInstanceState: Bundle?)
    fun onDestroy()

    /** The page's view, added to the pager. */
    fun getView(): View

    /** The layout mode the page was built with; a page built with another mode is rebuilt. */
    val layoutMode: String?
        get() = settings.NglSettings.layoutMode

    /** Starts or stops the page's automatic scrolling (carousels in the feed). */
    fun setAutoScroll(active: Boolean, fromUser: Boolean) {}

    /** The app came back to the foreground while this page was shown. */
    fun onAppForegrounded() {}

    /**
     * Returns null when position is below the configured threshold or when the user comms path
     * runs; only the local snackbar path returns the snackbar. E.g. with threshold 20, position 15
     * shows nothing and position 40 shows the prompt.
     */
    fun showContinueSnackbar(view: View, position: Int): Snackbar? {
        if (position < ConfigManager.getConfig().undoScrollToTopThreshold) return null

        return if (ConfigManager.getConfig().disableUserCommsApi) {
            // Captured by both the undo action and the dismiss callback; the action sets it before
            // dismissing, so the exit event sees it and records the accept target.
            var didUndo = false
            // Start time for the time_spent value logged when the snackbar is dismissed.
            val monitorStartTime = System.currentTimeMillis()
            // 3500 is the display duration in milliseconds, passed straight to Snackbar.make.
            val snackbar: Snackbar = Snackbar.make(view, StringIds.continue_where_you_left_off, 3500)
                    .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar?>() {
                                // Every dismissal, whether by timeout, swipe or the undo action,
                                // logs an exit event with the same type, style and item type as
                                // the enter event.
                                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                    super.onDismissed(transientBottomBar, event)
                                    val usageEventExit = UsageEvent.create(EventAction.exit, EventCategory.user_comm)
                                    usageEventExit[type] = UsageEvent.EventDataType.direct_response
                                    usageEventExit[display_style] = DisplayStyle.snackbar
                                    usageEventExit[item_type] = "continue_where_you_left_off_snackbar"

                                    if (didUndo) {
                                        usageEventExit[target_id] = accept
                                    }
                                    usageEventExit[time_spent] = System.currentTimeMillis() - monitorStartTime
                                    usageEventExit.submit()
                                }
                            }) as Snackbar
            // Undo scrolls back to the saved position, then dismisses so the exit event is logged
            // with the accept target.
            snackbar.setAction(StringIds.undo) {
                didUndo = true
                scrollToPosition(position)
                snackbar.dismiss()
            }
            snackbar.show()
            // The enter event is submitted only after the snackbar is shown.
            val usageEventEnter = UsageEvent.create(EventAction.enter, EventCategory.user_comm)
            usageEventEnter[type] = UsageEvent.EventDataType.direct_response
            usageEventEnter[display_style] = DisplayStyle.snackbar
            usageEventEnter[item_type] = "continue_where_you_left_off_snackbar"
            usageEventEnter.submit()
            snackbar
        } else {
            // With the API enabled, the message is shown by its id and its action scrolls back; no
            // snackbar handle comes back here, so null is returned.
            UserCommsManager.showUserCommById(view.findActivity(), "continue_where_you_left_off_snackbar",
                    onActionClick = { title, _ ->
                        scrollToPosition(position)
                    })
            null
        }
    }
}
