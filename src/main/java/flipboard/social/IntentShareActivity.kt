/*
 * Shows the share sheet for one feed item, using the extras written by createShareIntent. onCreate
 * finds the section by id, falling back to a new Section, and looks up the item in it. If the item
 * is found, it sets up an empty bottom-sheet host and stores the item and navFrom. onResume then
 * opens the share sheet through SectionActionRouter and finishes the activity once the sheet is
 * dismissed. If no item is found, it opens source_url with ACTION_VIEW and finishes, or just
 * finishes when there is no URL.
 */
package flipboard.social

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import app.feed.item.PostItem
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionActionRouter
import flipboard.gui.section.SectionNavigation
import flipboard.gui.section.ShareAction
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Shows the share sheet for a feed item, or opens the item's source URL
 * when the item can't be found in its section.
 */
class IntentShareActivity : FlipboardActivity() {
    override fun getScreenName() = "intent_share"
    private lateinit var item: FeedItem
    private lateinit var section: Section
    private lateinit var navFrom: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireNotNull throws IllegalArgumentException when the section id extra is missing.
        val sectionId = requireNotNull(intent.getStringExtra("extra_section_id"))
        // A section the user doesn't have is wrapped in a new Section built from a TocSection
        // holding only the id.
        section = FlipboardManager.instance.currentUser.findSectionById(sectionId) ?: Section(TocSection(sectionId))
        val item = section.findItemByIdOrDefault(intent.getStringExtra("item_id"))

        if (item != null) {
            setBottomSheetEnabled(true)
            setContentView(View(this))
            // Color 0 is fully transparent, so only the sheet itself is seen over the placeholder
            // view.
            bottomSheetLayout.setBackgroundColor(0)
            bottomSheetLayout.setDefaultViewTransformer(null)
            this.item = item
            navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        } else {
            // Without a URL there is nothing to open, so the activity just closes. The return
            // leaves onCreate early.
            val sourceUrl = intent.getStringExtra("source_url") ?: run {
                finish()
                return
            }
            val uri = Uri.parse(sourceUrl)
            this.startActivity(Intent(Intent.ACTION_VIEW, uri))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Dismissing the sheet ends this activity, since it has no content of its own.
        bottomSheetLayout.addOnSheetDismissedListener { finish() }
        val navigation = SectionNavigation(this, section, navFrom)
        SectionActionRouter.handleShareInfo(navigation, ShareAction.SheetInfo(item))
    }

    companion object {
        fun createShareIntent(
                context: Context,
                section: Section,
                item: PostItem<FeedItem>,
                navFrom: String
        ): Intent = Intent(context, IntentShareActivity::class.java).apply {
            // These extra keys must match the ones read in onCreate.
            putExtra("source_url", item.sourceUrl)
            putExtra("extra_section_id", section.getRemoteId())
            putExtra("item_id", item.id)
            putExtra("flipboard_nav_from", navFrom)
        }
    }
}
