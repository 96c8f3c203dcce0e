/*
 * Shows a full-screen educational message whose pages, comm id, action title, fallback drawables
 * and close-button flag all travel as extras on the launching Intent. Launcher.start writes those
 * extras and the private getters read them back, each with a default when the extra is absent.
 * onCreate picks the layout from the page count: a single static sheet, or a swipeable pager with
 * tab indicators. Both layouts report accept or dismiss to UserCommsManager under the same comm
 * id, and a back press also reports a dismiss.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import flipboard.gui.IconButton
import flipboard.model.UserCommsPage
import flipboard.util.ImageLoader
import app.startup.UserCommsManager
import util.findActivity
import java.io.Serializable
import resources.R
import utils.UIUtil

class EduFullScreenActivity : BaseActivity() {

    /**
     * Appends the comm id to a fixed prefix, so id "abc" gives "edu_full_screen_abc". With no id
     * extra, the result is the bare prefix. The same name is passed along when the comm is
     * accepted.
     */
    override fun getScreenName(): String {
        val intent = intent
        return "edu_full_screen_" + getUserCommId(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The page list is empty when the activity has no intent, or when the extra is missing or
        // is not a List.
        val pages = intent?.let { getPages(it) } ?: emptyList()
        // One page gets the static sheet and none finishes at once with no layout. Two or more
        // pages get the pager, so three pages go to setupMultiPage.
        when (pages.size) {
            1 -> setupSinglePage(intent)
            0 -> finish()
            else -> setupMultiPage(intent)
        }
        // This is registered after the layout choice, so it also runs in the zero-page case. Every
        // back press reports a dismiss for the current comm id.
        addOnBackPressedListener { onFinishRequested() }
    }

    private fun onFinishRequested(): Boolean {
        val intent = intent
        UserCommsManager.dismissUserComm(getUserCommId(intent))
        return false
    }

    private fun setupSinglePage(intent: Intent) {
        setContentView(R.layout.edu_full_screen_sheet)
        val item = getPages(intent).firstOrNull()
        val titleView = findViewById<TextView>(R.id.edu_full_screen_sheet_title)
        // A page without a title or text sets null, which leaves the view empty. Present strings
        // are rendered as HTML.
        titleView.text = item?.title?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
        val descriptionView = findViewById<TextView>(R.id.edu_full_screen_sheet_description)
        descriptionView.text = item?.text?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
        val button = findViewById<IconButton>(R.id.edu_full_screen_sheet_action_primary)
        button.setText(getActionButtonTitle(intent))
        // Accepting here does not finish the activity; only the close button and back press do.
        button.setOnClickListener { onPrimaryClick(intent) }
        // In dark mode only darkImage is consulted, so a page with just a light image falls
        // through to the default drawable.
        val imagePath = if (UIUtil.isDarkMode(this)) {
            item?.darkImage?.mediumURL
        } else {
            item?.image?.mediumURL
        }
        val imageView = findViewById<ImageView>(R.id.edu_full_screen_sheet_image)
        // Blank here covers null, empty and whitespace-only URLs.
        if (imagePath.isNullOrBlank()) {
            // Only the first fallback drawable is used. An empty fallback list leaves the image
            // unset.
            getDefaultDrawableIds(intent).firstOrNull()?.let { imageView.setImageResource(it) }
        } else {
            val imageRequest = ImageLoader.createRequestFactory(this@EduFullScreenActivity).fromUrl(imagePath)
            imageRequest.into(imageView)
        }
        val closeButton = findViewById<ImageButton>(R.id.edu_full_screen_close_button)
        if (getShowCloseButton(intent)) {
            closeButton.setOnClickListener { onCloseClick(intent) }
            closeButton.visibility = View.VISIBLE
        } else {
            closeButton.visibility = View.GONE
        }
    }

    private fun setupMultiPage(intent: Intent) {
        interceptTouches = false
        setContentView(R.layout.edu_multipage)
        val pager = findViewById<ViewPager2>(R.id.edu_multipage_viewpager)
        val tabs = findViewById<TabLayout>(R.id.edu_multipage_tablayout)
        // Every extra is read once and held by the adapter. onCloseClicked only finishes the
        // activity, because the holder reports the dismiss itself before calling it.
        val pageAdapter = PageAdapter(
            eduId = getUserCommId(intent),
            actionText = getActionButtonTitle(intent),
            defaultImageResIds = getDefaultDrawableIds(intent),
            isDarkMode = UIUtil.isDarkMode(this),
            showCloseButton = getShowCloseButton(intent),
            pages = getPages(intent),
            onCloseClicked = { finish() }
        )
        pager.adapter = pageAdapter
        // Tabs only indicate the current page; nothing is set on them
        TabLayoutMediator(tabs, pager) { _, _ -> }.attach()
    }

    private fun onPrimaryClick(intent: Intent) {
        UserCommsManager.acceptUserComm(getUserCommId(intent), this, getScreenName())
    }

    private fun onCloseClick(intent: Intent) {
        UserCommsManager.dismissUserComm(getUserCommId(intent))
        finish()
    }

    private fun getActionButtonTitle(intent: Intent): String {
        return intent.getStringExtra("intentExtraKeyEduFullScreenActionButtonTitle") ?: ""
    }

    /**
     * `as?` checks only that the value is a List. The element type is not checked at this point.
     */
    private fun getPages(intent: Intent): List<UserCommsPage> {
        return (intent.getSerializableExtra("intentExtraKeyEduFullScreenPages") as? List<UserCommsPage>)
            ?: emptyList()
    }

    private fun getShowCloseButton(intent: Intent): Boolean {
        return intent.getBooleanExtra("intentExtraKeyEduFullScreenShowCloseButton", false)
    }

    private fun getUserCommId(intent: Intent): String {
        return intent.getStringExtra("intentExtraKeyEduUserCommId") ?: ""
    }

    private fun getDefaultDrawableIds(intent: Intent): List<Int> {
        // With no extra, a single transparent drawable is the fallback; an empty list stays empty.
        return (intent.getSerializableExtra("intentExtraKeyEduFullScreenImageDrawableId") as? List<Int>)
            ?: listOf(android.R.drawable.screen_background_light_transparent)
    }

    /**
     * Creates one full-screen sheet per page. Per-activity constants go into each holder at
     * creation, and per-page data is supplied on each bind.
     */
    private class PageAdapter(
        private val eduId: String,
        private val actionText: String,
        private val defaultImageResIds: List<Int>,
        private val isDarkMode: Boolean,
        private val showCloseButton: Boolean,
        private val pages: List<UserCommsPage>,
        private val onCloseClicked: () -> Unit
    ) : RecyclerView.Adapter<PageAdapter.PageViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.edu_full_screen_sheet, parent, false)
            return PageViewHolder(eduId, actionText, defaultImageResIds, showCloseButton, onCloseClicked, view)
        }

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            // isLast is true only at position size - 1. For example, with three pages only
            // position 2 shows the primary action.
            holder.bind(pages[position], position, isDarkMode, pages.size - 1 == position)
        }

        override fun getItemCount(): Int = pages.size

        class PageViewHolder(
            private val eduId: String,
            private val actionText: String,
            private val defaultImageResIds: List<Int>,
            private val showCloseButton: Boolean,
            private val onCloseClicked: () -> Unit,
            itemView: View
        ) : RecyclerView.ViewHolder(itemView) {
            /**
             * These views are looked up once per holder and reused on every rebind as pages
             * scroll.
             */
            private val titleView = itemView.findViewById<TextView>(R.id.edu_full_screen_sheet_title)
            private val descriptionView = itemView.findViewById<TextView>(R.id.edu_full_screen_sheet_description)
            private val imageView = itemView.findViewById<ImageView>(R.id.edu_full_screen_sheet_image)
            private val primaryButton = itemView.findViewById<IconButton>(R.id.edu_full_screen_sheet_action_primary)
            private val closeButton = itemView.findViewById<ImageButton>(R.id.edu_full_screen_close_button)

            fun bind(userCommsPage: UserCommsPage, index: Int, isDarkMode: Boolean,
                    isLast: Boolean) {
                titleView.text = userCommsPage.title?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
                descriptionView.text = userCommsPage.text?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
                val imagePath = if (isDarkMode) {
                    userCommsPage.darkImage?.mediumURL
                } else {
                    userCommsPage.image?.mediumURL
                }
                // Unlike the single-page path, this test only catches null or empty URLs, so a
                // whitespace-only URL is passed to the image loader.
                if (imagePath.isNullOrEmpty()) {
                    // The fallback is picked by page index, so page 2 uses defaultImageResIds[2].
                    // If the list is shorter than the page count, for example two entries for
                    // three pages, the third page sets no image.
                    val defaultImageRes = defaultImageResIds.getOrNull(index)
                    defaultImageRes?.let {
                        imageView.setImageResource(it)
                    }
                } else {
                    val imageRequest = ImageLoader.createRequestFactory(itemView.context)
                        .fromUrl(imagePath)
                    imageRequest.into(imageView)
                }

                if (isLast) {
                    primaryButton.setText(actionText)
                    primaryButton.setOnClickListener { onPrimaryClick() }
                    primaryButton.visibility = View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the button's space reserved, so the layout
                    // matches the last page's.
                    primaryButton.visibility = View.INVISIBLE
                }

                // The close flag is the same for every page, so either all pages show the close
                // button or none do.
                if (showCloseButton) {
                    closeButton.setOnClickListener { onCloseClick() }
                    closeButton.visibility = View.VISIBLE
                } else {
                    closeButton.visibility = View.GONE
                }
            }

            private fun onPrimaryClick() {
                // The host activity must be a FlipboardActivity, or this cast throws. The screen
                // name comes from that same activity.
                val activity = itemView.findActivity() as FlipboardActivity
                UserCommsManager.acceptUserComm(eduId, activity, itemView.findActivity().getScreenName())
            }

            /**
             * Dismisses the comm first, then lets the activity finish through the adapter
             * callback.
             */
            private fun onCloseClick() {
                UserCommsManager.dismissUserComm(eduId)
                onCloseClicked()
            }
        }
    }

    companion object Launcher {
        fun start(
            context: Context,
            userCommId: String,
            pages: List<UserCommsPage>?,
            defaultDrawableResId: List<Int>,
            primaryActionDisplay: String,
            showCloseButton: Boolean
        ) {
            // Null or empty pages launch nothing, so the activity is not started with no pages.
            if (pages.isNullOrEmpty()) {
                return
            }
            val intent = Intent(context, EduFullScreenActivity::class.java).apply {
                // Each key here must match the one its getter reads. Both lists are cast to
                // Serializable, so the list instances passed in must actually be serializable.
                putExtra(
                    "intentExtraKeyEduFullScreenImageDrawableId",
                    defaultDrawableResId as Serializable
                )
                putExtra("intentExtraKeyEduFullScreenActionButtonTitle", primaryActionDisplay)
                putExtra("intentExtraKeyEduUserCommId", userCommId)
                putExtra("intentExtraKeyEduFullScreenPages", pages as Serializable)
                putExtra("intentExtraKeyEduFullScreenShowCloseButton", showCloseButton)
            }
            context.startActivity(intent)
        }
    }
}
