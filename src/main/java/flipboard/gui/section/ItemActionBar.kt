/*
 * Binds one feed item to a vertical bar made of a Compose core-actions row, an attribution header,
 * a caption and a more button. bind has to run first: it stores item and section, fills the shared
 * action states, decides whether to observe commentary, builds the linkified attribution caption
 * through bindCaption, and wires the click handlers. Window attach and detach then add or remove
 * the commentary observer and refresh counts, but only when bind turned observation on.
 * setInverted recolors for dark backgrounds, and onMeasure hides the caption whenever the bar is
 * offered 300dp or less of height.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getAccountServiceName
import resources.R
import app.feed.item.SourceService
import app.startup.FlipboardUiUtils
import util.findActivity
import app.startup.linkify
import util.getColor
import util.getThemeColor

class ItemActionBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    var section: Section? = null
    private var inverted = false
    var item: FeedItem? = null
    private var configService: ConfigService? = null
    /**
     * Set in bind; onAttachedToWindow and onDetachedFromWindow register and unregister the
     * observer only when it is true.
     */
    private var observeItem: Boolean = false
    var showCommentBoxDecoration: Boolean = false
        set(visible) {
            // Both bindCaption and onMeasure write this, and onMeasure runs on each layout pass,
            // so its result replaces the one bindCaption set.
            field = visible
            commentBoxDecorationView.visibility = if (visible) VISIBLE else GONE
        }
    private val coreActionsBar: CoreActionsBar by bindView(R.id.core_actions_bar)
    private val moreButton: FLChameleonImageView by bindView(R.id.more_button)
    val attribution: ItemActionBarAttribution by bindView(R.id.item_action_bar_attribution)
    private val captionView: FLTextView by bindView(R.id.item_action_bar_caption)
    val commentBoxDecorationView: CommentBoxDecorationView by bindView(R.id.item_comment_box_decoration)
    /**
     * Registered on the current item only while the view is attached.
     */
    private val itemObserver = CommentaryChangeHandler(this)

    init {
        // The child views that the bindView properties refer to come from this layout.
        LayoutInflater.from(getContext()).inflate(R.layout.item_sub_actionbar, this)
        orientation = VERTICAL
        setBackgroundResource(R.drawable.transparent_black)
    }

    /**
     * Copies commentary counts and the liked flag into the action states held by the Compose bar;
     * called from bind and again on every attach.
     */
    internal fun updateCounts(item: FeedItem) {
        val coreActionStates = coreActionsBar.coreActionStates
        val commentary = item.commentary
        coreActionStates.apply {
            likeState.count = commentary.likeCount
            likeState.flag = item.isLiked()
            shareState.count = commentary.commentCount
            flipState.count = commentary.shareCount
        }
    }

    private fun updateTheme() {
        // The Compose bar and the more-button tint both follow the inverted flag.
        coreActionsBar.isBackgroundAlwaysDark = inverted
        FlipboardUiUtils.bindChameleonImage(moreButton, inverted, false)
    }

    fun bindCaption(item: FeedItem?, caption: CharSequence?) {
        // A retweet-text item shows no caption text, yet the decoration still follows whether
        // caption is non-null.
        captionView.text = if (item?.isRetweetText == true) null else caption
        showCommentBoxDecoration = caption != null
        val section = section
        // The listener needs item, section and caption together; otherwise it is cleared, so no
        // listener from an earlier bind is left behind.
        if (item != null && section != null && caption != null) {
            captionView.setOnClickListener { v ->
                SectionActionRouter.handleCommentInfo(
                    SectionNavigation(
                        findActivity(),
                        section,
                        "layout_item"
                    ),
                    ItemFlags.FeedItemFlags(item, showComment = true)
                )
            }
        } else {
            captionView.setOnClickListener(null)
        }
    }

    fun bind(section: Section, item: FeedItem, itemView: View) {
        this.item = item
        this.section = section
        val itemActionBar = this
        configService =
            FlipboardManager.instance.getConfigService(item.socialServiceName() ?: "flipboard")
        coreActionsBar.coreActionStates.apply {
            selectedStyle = ServiceType.fromServiceId(item.getAccountServiceName() ?: "flipboard")
            // Liking needs a likeable item and a user who is not anonymous; like and flip also
            // carry a second flag that is false in special sections.
            likeState.first = item.isLikeable() && !FlipboardManager.instance.currentUser.isAnonymous
            likeState.second = !section.isSpecial
            shareState.first = true
            flipState.first = item.canShareLink
            flipState.second = !section.isSpecial
            externalRepostState.first = item.canShareUrl()
        }
        updateTheme()
        // Counts are tracked only for items with a social activity id or from the flipboard
        // service; for any other item the states keep whatever counts they already held.
        observeItem = item.socialActivityId != null || item.service == SourceService.flipboard.name
        if (observeItem) {
            updateCounts(item)
        }
        var attributionItem: FeedItem? = null
        if (item.hasItemActionBarAttribution()) {
            attribution.visibility = VISIBLE
            attributionItem = attribution.bindRetweetAttribution(section, item)
            // For example, an image whose title equals the retweet attribution text gets no
            // caption.
            if (item.isImage() && item.title == attributionItem?.text) {
                attributionItem = null
            }
        } else if (item.isStatus) {
            attribution.visibility = VISIBLE
            attributionItem = attribution.bindStatusAttribution(section, item)
            // A status whose attribution resolves to the item itself gets no caption.
            attributionItem = if (item === attributionItem) null else attributionItem
        } else {
            // INVISIBLE, not GONE, so the attribution area keeps its space in the layout.
            attribution.visibility = INVISIBLE
        }
        var attributionText: CharSequence? = null
        if (attributionItem != null) {
            val text = attributionItem.text
            if (text != null) {
                var sectionLinks: MutableList<ValidSectionLink>? = null
                val links = attributionItem.sectionLinks
                if (links != null) {
                    // Links that fail conversion to ValidSectionLink are dropped; if the item has
                    // no links, linkify receives null.
                    sectionLinks = links.mapNotNull {
                        it.toValidSectionLink()
                    }.toMutableList()
                }
                // Links take the link color and open through the section router; links pointing at
                // the current section (its remoteId) are excluded.
                attributionText = text.linkify(
                    sectionLinks,
                    getColor(context, R.color.link),
                    excludeId = section.remoteId
                ) { link ->
                    SectionActionRouter.openSectionLink(
                        getContext(),
                        link,
                        "layout"
                    )
                }
            }
        }
        // Passing attributionItem rather than item means the retweet check in bindCaption applies
        // to the attribution; null text clears the caption and hides the decoration.
        bindCaption(attributionItem, attributionText)
        // Each lambda builds its argument only when an action fires, capturing this bind's item
        // and itemView; every bind replaces the handler.
        coreActionsBar.onCoreActionClick = SectionActionRouter.createActionHandler(
            { SectionNavigation(itemActionBar.findActivity(), section, "layout") },
            { SectionItemView.FeedItemView(item, itemView) },
            { ItemFlags.FeedItemFlags(item, showComment = item.isStatus) },
            {
                ActionInfo.FeedItemInfo(
                    item,
                    anchor = itemView,
                    signInLabel = item.topicName
                )
            },
            { ShareAction.SheetInfo(item) },
            {
                ActionInfo.FeedItemInfo(
                    item,
                    item.service,
                    itemView,
                    item.topicName
                )
            },
            { FeedItemHolder(item) }
        )
        moreButton.setOnClickListener { v ->
            SectionActionRouter.handleArticleInfo(
                SectionNavigation(itemActionBar.findActivity(), section, "layout"),
                AnchoredSectionView.AnchoredFeedItemView(
                    item, v,
                    enabled = coreActionsBar.coreActionStates.selectedStyle == ServiceType.EXTERNAL
                            || coreActionsBar.coreActionStates.selectedStyle == ServiceType.MASTODON
                )
            )
        }
    }

    fun setInverted(newInverted: Boolean) {
        // Acts only on a change, so repeated calls with the same value do nothing.
        if (newInverted != inverted) {
            inverted = newInverted
            updateTheme()
            // Inverted captions use the gray web color; otherwise the theme's white attribute.
            val color: Int = if (newInverted) getColor(context, R.color.gray_web)
            else getThemeColor(context, R.attr.white)
            attribution.inverted = inverted
            val textView = captionView
            textView.setTextColor(color)
            textView.updateSpanColors(newInverted)
            commentBoxDecorationView.setInverted(newInverted)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (observeItem) {
            val item = item
            if (item != null) {
                item.addObserver(itemObserver)
                // Re-reading counts here picks up changes made while detached, when no observer
                // was registered.
                updateCounts(item)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (observeItem) {
            item?.removeObserver(itemObserver)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        val maxHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            300f, resources.displayMetrics
        ).toInt()
        // With a density of 2, maxHeight is 600px: an offered height of 600px hides the caption,
        // while 601px shows it if the caption text is not empty.
        val displayCommentBox = availableHeight > maxHeight && captionView.text.isNotEmpty()
        captionView.visibility = if (displayCommentBox) VISIBLE else GONE
        showCommentBoxDecoration = displayCommentBox
        // Visibility is settled before super.onMeasure, so a hidden caption takes no space in this
        // same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
