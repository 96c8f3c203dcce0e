/*
 * A tablet attribution header that shows who posted or reshared a feed item. bind stores the
 * section, the item and a service item (the primary item, or its original when that reshares
 * another one), then fills the title, avatar, service icon, subtitle, topic tag and pinned tag
 * from them. onMeasure and onLayout arrange the children as a flipped-by line on top, then an
 * avatar and tag header beside rows for the title, the retweet line and the subtitle. bind must
 * run before the view is clicked or attached, because those paths read the lateinit section and
 * item. setInverted switches text colors, span colors and the background between the inverted and
 * theme palettes.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.flipboard.ui.core.tag.PinnedItemTag
import core.R
import dk.formatWith
import util.getColorCompat
import util.getDrawableCompat
import util.getThemeColor
import util.setTextOrGone
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.SocialCardLabels
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import util.findActivity
import app.startup.SpannableTextUtils.linkifyIfEnabled
import app.util.formatRelativeTime
import util.RxUtils

class AttributionTablet(context: Context, attrs: AttributeSet?) : MarginViewGroup(context, attrs), AttributionView {
    /**
     * Changed only by setInverted; updateTextColors reads it, and so does the link color chosen in
     * bind, which reads it only at bind time.
     */
    private var inverted = false
    private val titleTextView by bindView<FLTextView>(R.id.attribution_title)
    private val avatarImageView by bindView<ImageView>(R.id.attribution_avatar)
    private val serviceIconView by bindView<FLMediaView>(R.id.attribution_service_icon)
    private val subtitleTextView by bindView<FLTextView>(R.id.attribution_subtitle)
    private val flippedTitleTextView by bindView<FLTextView>(R.id.flipped_title)
    private val pinnedTagView by bindView<PinnedItemTag>(R.id.attribution_pinned_tag)
    private val relatedTopicTagView by bindView<TopicTagView>(R.id.attribution_topic_tag)
    private val retweetIconView by bindView<ImageView>(R.id.retweet_icon)
    private val retweetAuthorTextView by bindView<FLStaticTextView>(R.id.attribution_retweet_author)

    private lateinit var section: Section
    private lateinit var item: FeedItem

    /**
     * The item's primary item, replaced by its original when the primary item reshares another one
     */
    private lateinit var serviceItem: FeedItem
    private var retweetViews: List<View> = emptyList()
    /**
     * Registered on the original of the item's primary item while the view is attached, and
     * removed on detach.
     */
    private val itemObserver = CommentaryObserver(this)

    init {
        // Reads the lateinit section and item, so a click before bind throws
        // UninitializedPropertyAccessException.
        setOnClickListener {
            val navigation = SectionNavigation(
                findActivity(this), section,
                "layout_button")
            SectionActionRouter.handleCommentInfo(navigation, ItemFlags.FeedItemFlags(item))
        }
    }

    /**
     * Joins up to three optional parts: a relative time unless the item hides it, activity counts
     * from the service item, and a related-section text. The related text is dropped when the
     * current section matches the reason's first link. Otherwise it is the reason text, or the
     * link's referring text when the reason text is null. For example, a timestamp and a related
     * text give timestamp, separator, related text, while the null activity part leaves no empty
     * slot.
     */
    internal fun updateSubtitle() {
        val timestamp =
            if (!item.hideTimelineDate())
                formatRelativeTime(item.dateCreated, context, false)
            else
                null

        // Counts come from serviceItem, so for a reshare they describe the original and not the
        // outer item.
        val activities = RxUtils.nullIfEmpty(SocialCardLabels.getActivityCountsText(context, serviceItem)?.toString())

        val relatedText = item.reason?.let { reason ->
            reason.sectionLinks?.getOrNull(0)?.let {
                if (section.matchesLink(it)) null else reason.text ?: it.referringText
            }
        }

        // filter array for nulls, then join non-null values with DOT separator
        listOfNotNull(timestamp, activities, relatedText).also {
            subtitleTextView.setTextOrGone(it.joinToString(
                context.getString(R.string.dot_separator)))
        }

        // Called last so the title colors match the current inverted state after every subtitle
        // update.
        updateTextColors()
    }

    /**
     * Covers only the two title views; setInverted sets the subtitle color itself.
     */
    private fun updateTextColors() {
        with(context) {
            val titleColor = if (inverted)
                getColorCompat(R.color.inverted_text_primary)
            else
                getThemeColor(R.attr.textPrimary)
            titleTextView.setTextColor(titleColor)
            flippedTitleTextView.setTextColor(titleColor)
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        // Starts as the primary item; the reshare branch below may replace it with the original.
        serviceItem = item.primaryItem

        with(context) {
            val originalItem = serviceItem.findOriginal()
            val authorSectionLink = item.authorSectionLink

            // Uses the author section link only when the item is its own primary item. Every other
            // case goes through the service-author branch, which also handles reshares.
            if (item === serviceItem && authorSectionLink != null) {
                titleTextView.text = authorSectionLink.title
                if (authorSectionLink.image != null) {
                    avatarImageView.visibility = View.VISIBLE
                    ImageLoader.createRequestFactory(this)
                        .placeholderResId(R.drawable.avatar_placeholder)
                        .fromImage(authorSectionLink.image)
                        .into(avatarImageView)
                } else {
                    avatarImageView.visibility = View.GONE
                }
                serviceIconView.visibility = View.GONE
            } else {
                // The link color is fixed into the linkified spans here; a later setInverted
                // recolors them through updateSpanColors.
                val linkColor = if (inverted)
                    getColorCompat(R.color.inverted_text_primary)
                else
                    getThemeColor(R.attr.linkTextColor)

                // Identity comparison: the reshare handling runs only when findOriginal returns a
                // different object than the primary item.
                if (originalItem !== serviceItem) {
                    // The primary item reshares another one: show who shared it and continue with the original
                    serviceItem = originalItem.also { original ->
                        val retweet = serviceItem
                        if (retweet.service == "flipboard") {
                            flippedTitleTextView.visibility = View.VISIBLE

                            val retweeter = retweet.authorDisplayName

                            val sectionLink = retweet.magazineSectionLink
                            // The magazine is named only when it is not the section being viewed;
                            // otherwise the plain flipped-by string is used.
                            if (sectionLink != null && !section.matchesLink(sectionLink)) {
                                val title = context.getString(R.string.flipped_by_author_into_magazine)
                                    .formatWith(retweeter, sectionLink.title)
                                // Linkify title using appropriate color
                                val linkify = linkifyIfEnabled(
                                    title, listOf(sectionLink), section,
                                    item.flintAd, "sectionLink",
                                    linkColor, false, null)
                                flippedTitleTextView.text = linkify
                            } else {
                                flippedTitleTextView.text = context.getString(R.string.flipped_by_author).formatWith(retweeter)
                            }
                        } else {
                            // Otherwise show the retweet author next to the retweet icon
                            retweetAuthorTextView.run {
                                visibility = View.VISIBLE
                                // For status items the outer item's author is shown. Otherwise the
                                // resharing item's author is shown.
                                text = if (item.isStatus) item.authorDisplayName else retweet.authorDisplayName
                            }
                            retweetIconView.visibility = View.VISIBLE
                            retweetViews = listOf<View>(retweetIconView, retweetAuthorTextView)
                        }
                    }
                }

                // With no author image the avatar is hidden.
                serviceItem.authorImage?.also {
                    ImageLoader.createRequestFactory(this)
                        .placeholderResId(R.drawable.avatar_placeholder)
                        .fromImage(it)
                        .into(avatarImageView)
                } ?: run {
                    avatarImageView.visibility = View.GONE
                }

                // Records whether the magazine form of the title was set, so the plain author name
                // below is used as the fallback.
                var bound = false
                if (serviceItem.service == "flipboard") {
                    // takeIf passes only links with a non-null, non-blank title.
                    serviceItem.magazineSectionLink?.takeIf { it.title != null && !it.title.isBlank() }?.also { link ->
                        if (!section.matchesLink(link)) {
                            val name = context.getString(R.string.author_in_magazine).formatWith(serviceItem.authorDisplayName, link.title)
                            titleTextView.text = linkifyIfEnabled(
                                name, listOf(link), section, item.flintAd,
                                "sectionLink", linkColor, false, null)
                            bound = true
                        }
                    }
                }

                if (!bound) {
                    // The fallback links the author name to the service item's own section links,
                    // with no flint ad and the layout tag.
                    titleTextView.text = linkifyIfEnabled(
                        serviceItem.authorDisplayName, serviceItem.sectionLinks, section, null,
                        "layout",
                        linkColor, false, null)
                }

                val cs = FlipboardManager.instance.getConfigService(serviceItem.service)
                if (serviceItem.service != null) {
                    // The icon is hidden for the googlereader service and for any service whose
                    // config has no 32-pixel icon URL.
                    if (serviceItem.service == "googlereader" || cs.icon32URL == null) {
                        serviceIconView.visibility = View.GONE
                    } else {
                        ImageLoader.createRequestFactory(this)
                            .fromUrl(cs.icon32URL)
                            .intoMediaView(serviceIconView)
                    }
                } else {
                    serviceIconView.visibility = View.GONE
                }
            }

            // Runs after serviceItem has reached its final value, because the activity counts read
            // it.
            updateSubtitle()

            // The topic tag is bound and shown only for a link with a non-blank title.
            item.topicSectionLink?.also { topicSectionLink ->
                if (topicSectionLink.title != null && !topicSectionLink.title.isBlank()) {
                    relatedTopicTagView.bind(section, item, topicSectionLink)
                    relatedTopicTagView.visibility = View.VISIBLE
                }
            }

            pinnedTagView.setTabletColorScheme(true)
            // Gives the starting pinned state; the subscription made in onAttachedToWindow updates
            // it afterwards.
            pinnedTagView.visibility = if (item.pinned) View.VISIBLE else View.GONE

            // Comes after every avatar decision above, so hideAvatar always wins.
            if (item.hideAvatar) {
                avatarImageView.visibility = View.GONE
            }

            // Passing null when the quality is not high clears any badge left from an earlier
            // bind.
            titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    if (item.contentQuality == "high") getDrawableCompat(R.drawable.high_quality_badge) else null, null, null, null)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        item.primaryItem.findOriginal().addObserver(itemObserver)
        // Pushes later pinned changes for this item id into the pinned tag's visibility.
        section.observePinned(this, item.id).subscribe {
            pinnedTagView.visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes the observer from the same original object it was added to in
        // onAttachedToWindow.
        item.primaryItem.findOriginal().removeObserver(itemObserver)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Edges are in local coordinates. For example, with r - l = 600 and paddingRight 16, rp =
        // 584.
        val lp = paddingLeft
        val rp = r - l - paddingRight
        val bp = b - t - paddingBottom

        // The flipped-by title spans the top; below it sit the avatar, the topic tag and the pinned tag
        val opaiv = paddingTop
        val fipv = flippedTitleTextView
        // fv is the top padding plus the value returned for the flipped title, and every row below
        // is placed from it.
        val fv = opaiv + layoutFromTop(fipv, opaiv, lp, rp, Gravity.START)

        val heightAvatarImageView = getHeightWithMargins(avatarImageView)
        val heightTopicSectionLink = getHeightWithMargins(relatedTopicTagView)
        val heightPinnedTag = getHeightWithMargins(pinnedTagView)
        // The header height is the taller of the avatar and the topic tag; the pinned tag is
        // centered in that height but does not enlarge it.
        val headerHeight = maxOf(heightAvatarImageView, heightTopicSectionLink)

        // Centers each header child vertically. For example, an avatar of 40 and a tag of 24 give
        // a header of 40, so the avatar offset is 0 and the tag offset is 8.
        layoutFromTop(avatarImageView, fv + (headerHeight - heightAvatarImageView) / 2, lp, rp, Gravity.START)
        layoutFromTop(relatedTopicTagView,  fv + (headerHeight - heightTopicSectionLink) / 2, lp, rp, Gravity.END)


        // The pinned tag sits before the topic tag when that one is visible
        val tagRight = rp - if (relatedTopicTagView.visibility == View.VISIBLE) relatedTopicTagView.measuredWidth  else 0
        layoutFromTop(pinnedTagView,  fv + (headerHeight - heightPinnedTag) / 2, lp, tagRight, Gravity.END)

        // The text rows start after the avatar, mirrored for RTL
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // x is the start of the text column, just past the avatar on the start side.
        val x = if (rtl) rp - getWidthWithMargins(avatarImageView) else lp + getWidthWithMargins(avatarImageView)
        val tv = titleTextView
        // The title row shares its top with the header at fv.
        layoutHorizontalReversed(tv, x, fv, bp, Gravity.TOP, rtl)
        var y = fv + getHeightWithMargins(tv)
        val heightRetweetIconView = getHeightWithMargins(retweetIconView)
        val heightRetweetAuthorTextView = getHeightWithMargins(retweetAuthorTextView)
        var subtitleHeight = maxOf(heightRetweetIconView, heightRetweetAuthorTextView)

        // Retweet icon followed by the retweet author's name
        val retweetIconWidth = layoutHorizontalReversed(retweetIconView, x, y + (subtitleHeight - heightRetweetIconView) / 2, bp, Gravity.TOP, rtl)
        layoutHorizontalReversed(retweetAuthorTextView,  x + retweetIconWidth, y + (subtitleHeight - heightRetweetAuthorTextView) / 2, bp, Gravity.TOP, rtl)
        y += subtitleHeight

        // Uses the height of one subtitle line, so the service icon centers on the first line. For
        // example, a subtitle of 60 with 3 lines gives 20, and an icon of 16 is offset by 2.
        // coerceAtLeast(1) avoids dividing by zero when lineCount is 0.
        subtitleHeight = maxOf(getHeightWithMargins(serviceIconView),  getHeightWithMargins(subtitleTextView) / subtitleTextView.lineCount.coerceAtLeast(1))
        val serviceIconWidth = layoutHorizontalReversed(serviceIconView, x, y + (subtitleHeight - getHeightWithMargins(serviceIconView)) / 2, bp, Gravity.TOP, rtl)
        // The subtitle itself is not centered; its top is at y.
        layoutHorizontalReversed(subtitleTextView,  x + serviceIconWidth, y, bp, Gravity.TOP, rtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is taken from the spec's size whatever its mode.
        val width: Int = MeasureSpec.getSize(widthMeasureSpec)
        var height: Int = paddingTop + paddingBottom

        // The flipped-by title is measured at the full width and adds its own row to the height.
        measureWithMargins(flippedTitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        height += getHeightWithMargins(flippedTitleTextView)

        // Compute overall occupied width for the header (avatar, topic tag and pinned tag)
        measureWithMargins(avatarImageView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        var leftWidth = 0 + getWidthWithMargins(avatarImageView)
        val innerWidth = width - paddingLeft - paddingRight
        // Half of the inner width left after the avatar. For example, an inner width of 600 and an
        // avatar of 48 give 276, which is counted as used when the tags are measured, so they get
        // roughly the remaining right half.
        val extraLeftSpace: Int = (innerWidth - leftWidth) / 2
        measureChildWithMargins(relatedTopicTagView, widthMeasureSpec, leftWidth + extraLeftSpace, heightMeasureSpec, 0)
        leftWidth += getWidthWithMargins(relatedTopicTagView)
        // Measured after the topic tag's width is added, so the pinned tag gets only the space
        // left beside it.
        measureChildWithMargins(pinnedTagView, widthMeasureSpec, leftWidth + extraLeftSpace, heightMeasureSpec, 0)
        leftWidth += getWidthWithMargins(pinnedTagView)

        var body = 0
        // The text rows are measured with the header's combined width already counted as used.
        var bodyWidth = leftWidth

        // Title row
        measureChildWithMargins(titleTextView, widthMeasureSpec, bodyWidth, heightMeasureSpec, 0)
        body += getHeightWithMargins(titleTextView)
        measureChildWithMargins(retweetIconView, widthMeasureSpec, bodyWidth, heightMeasureSpec, 0)

        // Retweet row: icon, then the author's name
        bodyWidth += getWidthWithMargins(retweetIconView)
        measureChildWithMargins(retweetAuthorTextView, widthMeasureSpec, bodyWidth, heightMeasureSpec, 0)
        body += maxOf(getHeightWithMargins(retweetIconView), getHeightWithMargins(retweetAuthorTextView))

        // The subtitle row starts again after the header's width
        bodyWidth = leftWidth
        measureChildWithMargins(serviceIconView, widthMeasureSpec, bodyWidth, heightMeasureSpec, 0)
        bodyWidth += getWidthWithMargins(serviceIconView)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, bodyWidth, heightMeasureSpec, 0)
        body += maxOf(getHeightWithMargins(serviceIconView), getHeightWithMargins(subtitleTextView))

        // The rows below the flipped title take the tallest of the avatar, the stacked text rows
        // and the topic tag.
        height += maxOf(getHeightWithMargins(avatarImageView), body, getHeightWithMargins(relatedTopicTagView))
        setMeasuredDimension(width, height)
    }

    override fun setInverted(inverted: Boolean) {
        // Colors change only on an actual switch; the background below is set on every call.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateTextColors()
            // Recolors the spans that linkifyIfEnabled created during bind.
            flippedTitleTextView.updateSpanColors(inverted)
            titleTextView.updateSpanColors(inverted)
            subtitleTextView.updateSpanColors(inverted)
            subtitleTextView.setTextColor(context.run {
                if (inverted) {
                    getColorCompat(R.color.inverted_text_secondary)
                } else {
                    getThemeColor(R.attr.textSecondary)
                }
            })
        }

        setBackgroundResource(if (inverted) R.drawable.attribution_background_inverted else R.drawable.attribution_background)
    }
}
