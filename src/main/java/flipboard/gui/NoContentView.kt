/*
 * Acts as an empty-state page for a carousel: it reports no item and its bind does nothing.
 * setLoading picks the title, subtitle, progress bar and action button from three inputs in
 * priority order: connectivity, then the loading flag, then the section's style and state. The
 * section is read only when the device is connected and not loading, so it must be assigned before
 * that call.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import app.startup.MagazineActions
import flipboard.gui.section.item.CarouselPage
import flipboard.gui.section.removePromptForRemoteId
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.R
import app.startup.IntentNavigator
import util.findActivity

class NoContentView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), CarouselPage {
    /**
     * Reading this before it is assigned throws; the offline and loading paths never touch it.
     */
    lateinit var section: Section

    override fun getItem(): FeedItem? = null

    val isDisabled: Boolean
        get() = false

    override fun getView(): View = this

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) = Unit

    fun isPageEnabled(position: Int): Boolean = false

    fun setLoading(isLoading: Boolean) {
        val titleText = findViewById<TextView>(R.id.no_content_text)
        val detailText = findViewById<TextView>(R.id.no_content_subtitle)
        val progressBar = findViewById<View>(R.id.no_content_busy)
        val actionButton = findViewById<FLButton>(R.id.no_content_button)
        val manager = FlipboardManager.instance

        // Being offline takes priority over loading and over every section case.
        if (!manager.networkManager.isConnected) {
            // Show offline message regardless of anything else. No progress bar.
            titleText.setText(R.string.no_content_offline)
            // Only the title and the progress bar change here; the subtitle and button keep
            // whatever state an earlier call left them in.
            progressBar.visibility = View.GONE
        } else if (isLoading) {
            // loading
            titleText.setText(R.string.no_content_loading)
            detailText.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        } else {
            // The branches are checked in order and the first match wins. For example, a section
            // with the privateProfile style whose items are all muted still shows the
            // private-profile message.
            if (section.hasStyle("privateProfile")) {
                titleText.setText(R.string.no_content_private_profile)
                actionButton.visibility = View.GONE
            } else if (section.hasStyle("sharedWithYou")) {
                titleText.setText(R.string.no_content_shared_with_you)
                actionButton.visibility = View.GONE
            } else if (section.hasStyle("flipsByFriends")) {
                titleText.setText(R.string.no_content_flips_by_friends)
                detailText.visibility = View.GONE

                actionButton.visibility = View.VISIBLE
                actionButton.setText(R.string.no_content_flips_by_friends_action)
                // Opens the current user's profile, passing "flip_feed" along with the uid.
                actionButton.setOnClickListener { IntentNavigator.openUserProfile(this@NoContentView.context, manager.currentUser.uid, "flip_feed") }
            } else if (section.allItemsMuted()) {
                titleText.setText(R.string.no_content_all_muted_title)
                // The dimension is applied in pixels, and this size stays on the title for any
                // later call.
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.no_content_title_text_size))
                detailText.visibility = View.VISIBLE
                detailText.setText(R.string.no_content_all_muted_subtitle)

                actionButton.visibility = View.VISIBLE
                actionButton.setText(R.string.no_content_all_muted_action)
                // Starts MuteActivity with a callback that refreshes the section's feed when it
                // returns, whatever the result code.
                actionButton.setOnClickListener {
                    (context as FlipboardActivity).startActivityWithCallback(Intent(context, MuteActivity::class.java), 4354) { requestCode, resultCode, data -> FeedUpdater.updateFeed(section, false, false) }
                }
            } else if (section.isMagazine && manager.currentUser.allMagazines.any { it.remoteid == section.remoteId }) {
                // This case covers a magazine whose remoteId matches one of the current user's
                // magazines.
                titleText.setText(R.string.no_content_own_magazine_title)
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.no_content_title_text_size))
                detailText.visibility = View.VISIBLE
                detailText.setText(R.string.no_content_own_magazine_subtitle)

                actionButton.visibility = View.VISIBLE
                actionButton.setText(R.string.no_content_own_magazine_action)
                actionButton.setOnClickListener {
                    // Opens the magazine, records the view event, then removes the prompt stored
                    // for this remote id.
                    MagazineActions.openMagazineView(this@NoContentView.findActivity(), section)
                    MagazineActions.submitMagazineViewEvent(section)
                    removePromptForRemoteId(section.remoteId)
                }
            } else {
                // A null noItemsText falls back to the default message.
                val message = section.noItemsText
                if (message != null) {
                    titleText.setText(message)
                    actionButton.visibility = View.GONE
                    detailText.visibility = View.GONE
                } else {
                    // No items and no message.
                    titleText.setText(R.string.no_content_default)
                    actionButton.visibility = View.GONE
                    detailText.visibility = View.GONE
                }
            }

            // The progress bar is hidden in every connected, non-loading case.
            progressBar.visibility = View.GONE
        }
    }
}
