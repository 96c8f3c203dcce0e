/*
 * A horizontal row that shows who shared, liked, added, reposted or replied to a feed item, using
 * an avatar face pile, a badge, a one-line title and a subtitle. A caller runs
 * bindRetweetAttribution or bindStatusAttribution, which store the item and section, choose the
 * list of attribution items to display, then build title, subtitle, faces, avatar click and badge
 * from that list. The text builders read the stored item and section, so a bind call must come
 * first. Author names become bold or clickable spans that open a section through SectionLauncher,
 * and usernames get a colour span.
 */
package flipboard.gui.section

import flipboard.gui.section.SectionLauncher
import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import util.RxUtils
import dk.StringFormatter
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.startup.SpannableTextUtils
import app.startup.TypefaceSpan2
import res.ColorIds
import res.ColorRes2
import res.DimenRes
import res.LayoutIds
import res.StringIds
import res.ViewIds

class ItemActionBarAttribution : LinearLayout {

    /**
     * Resolved from the layout that the constructor inflates into this view, so they are usable
     * once construction is done.
     */
    private val avatarView: OverlappingFacePileView by bindView(ViewIds.attribution_avatar)
    private val badgeView: AttributionBadgeView by bindView(ViewIds.attribution_badge)
    private val titleView: FLTextView by bindView(ViewIds.attribution_title)
    private val subtitleView: FLTextView by bindView(ViewIds.attribution_subtitle)

    /**
     * Set at the start of each bind call; buildAttributionText and buildSubtitle read both, and
     * reading them before any bind throws UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section
    /**
     * Link spans built later read this flag for their colour at build time, so it should be set
     * before binding for new spans to match.
     */
    var inverted = false
        set(inverted) {
            // Inverted mode uses a fixed colour resource, otherwise the theme's text colour
            // attribute, and both text views are recoloured together with their existing spans.
            val textColor = if (inverted) RxUtils.getColorFromResource(context, ColorIds.inverted_text) else RxUtils.getColorFromAttribute(context, ColorRes2.text_color)
            for (tv in listOf(titleView, subtitleView)) {
                tv.setTextColor(textColor)
                tv.updateSpanColors(inverted)
                field = inverted
            }
        }

    /**
     * The layout is inflated with this view as parent, the row is laid out horizontally, and the
     * face pile is sized from a dimension resource before any data arrives.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(this.context).inflate(LayoutIds.item_action_bar_attribution, this)
        orientation = HORIZONTAL

        val avatarSize = resources.getDimensionPixelSize(DimenRes.attribution_avatar_size)
        avatarView.setAvatarSize(avatarSize)
    }

    /**
     * The span range comes from where "%s" sits in the raw format, e.g. format "Added to %s" with
     * content "Travel" gives start 9, end 15. This holds only if the format contains "%s" and
     * nothing before it changes length when formatted.
     */
    private fun formatWithLinkSpan(format: String, content: String, clickableSpan: SpannableTextUtils.TextColorClickableSpan): SpannableStringBuilder {
        val formatIndex = format.indexOf("%s")
        val text = StringFormatter.format(format, content)
        val start = formatIndex
        val end = start + content.length
        val builder = SpannableStringBuilder(text)
        // Inclusive-exclusive means text typed at the start of the range would join the link,
        // while text at its end would not.
        builder.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(TypefaceSpan2(FlipboardManager.instance.mediumTypeface), start, end, 0)
        return builder
    }

    /**
     * Splices the span into the resource text around "%s" by hand instead of formatting, so spans
     * already attached to the argument stay intact. For "by %s" with "Ann", the result is "by " +
     * "Ann" + "", and the +2 skips the two placeholder characters.
     */
    private fun formatWithResource(resId: Int, span: CharSequence): SpannableStringBuilder {
        val format = context.resources.getString(resId)
        val formatIndex = format.indexOf("%s")
        val builder = SpannableStringBuilder()
        builder.append(format.subSequence(0, formatIndex))
        builder.append(span)
        builder.append(format.subSequence(formatIndex + 2, format.length))
        return builder
    }

    /**
     * If any display item is retweet text and its original has a display name, the pile holds just
     * that one original author. Otherwise there is one face per item that has a display name, with
     * nameless items skipped, so the pile can be empty.
     */
    private fun buildFacePileList(displayAttributionItems: List<FeedItem>): List<OverlappingFacePileView.FaceItem> {
        val tweet = displayAttributionItems.firstOrNull { it.isRetweetText }
        val original = if (tweet != null && tweet.isRetweetText) tweet.findOriginal() else null
        val originalAuthorName = original?.authorDisplayName
        if (original != null && originalAuthorName != null) {
            val item = OverlappingFacePileView.FaceItem(originalAuthorName, original.authorImage?.smallestAvailableUrl)
            return listOf(item)
        }

        val attributions = ArrayList<OverlappingFacePileView.FaceItem>()
        for (attributionItem in displayAttributionItems) {
            val authorDisplayName = attributionItem.authorDisplayName
            val faceItem = if (authorDisplayName != null) {
                OverlappingFacePileView.FaceItem(authorDisplayName, attributionItem.authorImage?.smallestAvailableUrl)
            } else null
            faceItem?.let { attributions.add(it) }
        }
        return attributions
    }

    /**
     * Cases are tested in order: first the bound item's primary item (retweet, quoted tweet,
     * third-party reply), then the first display item's type (magazine add, like, fediverse post,
     * tweet). The first match wins, and no match gives null. first() throws on an empty list.
     */
    private fun buildSubtitle(displayAttributionItems: List<FeedItem>): CharSequence? {
        val firstAttributionItem = displayAttributionItems.first()
        val primaryItem = item.primaryItem
        if (primaryItem.isRetweetText) {
            val authorDisplayName = primaryItem.authorDisplayName
            // A null or empty retweeter name is returned as it is, giving no subtitle or an empty
            // one.
            if (authorDisplayName == null || authorDisplayName.isEmpty()) {
                return authorDisplayName
            }

            // The service picks the verb, e.g. "mastodon" selects boosted_by_format; any other
            // service yields no subtitle.
            val retweetResId = when (primaryItem.service) {
                "twitter" -> StringIds.retweeted_by_format
                "pixelfed", "bluesky" -> StringIds.reposted_by_format
                "mastodon" -> StringIds.boosted_by_format
                else -> null
            }
            if (retweetResId == null) {
                return null
            }

            // When the retweeter's feed is the section being shown, the name is bold plain text
            // with no link, since buildAuthorName would also skip linking back to this section.
            if (isAuthorInSection(primaryItem, section)) {
                val builder = SpannableStringBuilder(authorDisplayName)
                builder.setSpan(TypefaceSpan2(FlipboardManager.instance.mediumTypeface), 0, builder.length, 0)
                //add authorUsername if present
                val authorUsername = primaryItem.authorUsername
                if (authorUsername != null) {
                    builder.append(" ")
                    builder.append(buildUsernameSpan(authorUsername))
                }
                return formatWithResource(retweetResId, builder)
            } else {
                val authorName: CharSequence? = buildAuthorName(primaryItem)
                if (authorName != null) {
                    return formatWithResource(retweetResId, authorName)
                }
                return null
            }
        } else if (primaryItem.isAttributionTweet() && primaryItem.findOriginal() != primaryItem) {
            val original = primaryItem.findOriginal()
            val builder = SpannableStringBuilder(original.authorDisplayName ?: "")
            builder.setSpan(TypefaceSpan2(FlipboardManager.instance.mediumTypeface), 0, builder.length, 0)
            val authorUsername = original.authorUsername
            if (authorUsername != null) {
                builder.append(" ")
                builder.append(buildUsernameSpan(authorUsername))
            }
            return formatWithResource(StringIds.attribution_author_format, builder)
        } else if (primaryItem.isFromThirdPartyService() && primaryItem.inReplyToID != null) {
            val replyToAuthor = primaryItem.sectionLinks?.firstOrNull { it.inReplyToAuthor }
            val replyToTitle = replyToAuthor?.title
            if (replyToTitle != null) {
                return formatWithResource(StringIds.attribution_author_format, replyToTitle)
            }
            return null
        } else if (firstAttributionItem.isAttributionAdd()) {
            val sectionLink = firstAttributionItem.magazineSectionLink
            val title = sectionLink?.title
            // The magazine name becomes a link only when its title is not blank and the magazine
            // is not the one this section edits; otherwise a generic "added story" text is shown.
            if (sectionLink != null && title != null && !title.isBlank() && section.tocSectionForEdit.remoteid != sectionLink.remoteid) {
                val linkColor = if (inverted) RxUtils.getColorFromResource(context, ColorIds.inverted_text) else RxUtils.getColorFromAttribute(context, ColorRes2.link_color)
                val clickableSpan = object : SpannableTextUtils.TextColorClickableSpan(linkColor) {
                    override fun onClick(widget: View) {
                        val navigator = SectionLauncher.Factory.fromFeedLink(sectionLink)
                        navigator.start(context, "layout")
                    }

                    // Overriding without calling super keeps ClickableSpan's default underline off
                    // and paints the span in the colour it was created with.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = textColor
                    }
                }
                val formatString = context.resources.getString(StringIds.added_to_magazine_format)
                return formatWithLinkSpan(formatString, title, clickableSpan)
            } else {
                return context.resources.getString(StringIds.attribution_added_story)
            }
        } else if (firstAttributionItem.isAttributionLike()) {
            return context.resources.getString(StringIds.attribution_liked)
        } else if (firstAttributionItem.isFromBluesky() || firstAttributionItem.isFromPixelfed() || firstAttributionItem.isFromMastodon()) {
            return context.getString(StringIds.attribution_posted)
        } else if (firstAttributionItem.isAttributionTweet()) {
            // Prefers the author feed's short summary and falls back to the generic tweet label
            // when it is null or empty.
            val summary = firstAttributionItem.authorSectionLink?.shortSummary
            return if (summary != null && !summary.isEmpty()) summary else context.resources.getString(StringIds.attribution_tweet)
        }
        return null
    }

    /**
     * Formats the username through a string resource and colours the whole result with the theme's
     * username colour, which does not depend on the inverted flag.
     */
    private fun buildUsernameSpan(authorUsername: String): SpannableString {
        val usernameString = StringFormatter.format(context.getString(StringIds.username_format), authorUsername)
        val usernameSpan = SpannableString(usernameString)
        val usernameSpanColor = RxUtils.getColorFromAttribute(context, ColorRes2.username_color)
        usernameSpan.setSpan(ForegroundColorSpan(usernameSpanColor), 0, usernameSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return usernameSpan
    }

    /**
     * Links the display name to the author's feed only when that feed is not the current section,
     * and otherwise returns the bare display name, which may be null.
     */
    private fun buildAuthorName(attributionItem: FeedItem): CharSequence? {
        val feedLink = attributionItem.authorSectionLink
        if (feedLink != null && !Section.isSameRemoteId(feedLink.remoteid, section.remoteId)) {
            val linkColor = if (inverted) RxUtils.getColorFromResource(context, ColorIds.inverted_text) else RxUtils.getColorFromAttribute(context, ColorRes2.link_color)
            return SpannableTextUtils.linkifyIfEnabled(attributionItem.authorDisplayName,
                    listOf(feedLink), section,
                    null, "layout", linkColor, false, null)
        }
        return attributionItem.authorDisplayName
    }

    private fun isAuthorInSection(attribution: FeedItem, section: Section): Boolean {
        val feedLink = attribution.authorSectionLink
        val remoteid = feedLink?.remoteid
        // The author's feed counts only when its remote id matches the section's remote id.
        return remoteid != null && Section.isSameRemoteId(remoteid, section.remoteId)
    }

    /**
     * @return the original tweet in the attribution
     */
    fun bindRetweetAttribution(section: Section, item: FeedItem): FeedItem? {
        // Item and section are stored before any text is built, because the builders read these
        // fields.
        var displayAttributionItems: List<FeedItem>
        this.item = item
        this.section = section
        val referredByItems = item.referredByItems
        val firstAttribution = item.firstAttributionItem
        // Without referring items or a first attribution, the whole row is hidden and the return
        // value comes from the first attribution alone.
        if (referredByItems != null && firstAttribution != null) {

            val displayText = firstAttribution.authorSectionLink?.shortSummary
            val plainText = firstAttribution.plainText
            // If the first attribution carries its own text or an author summary, it is shown
            // alone. Otherwise all referring items of the same type are merged, one per username.
            // For example, three likes, two by the same username, leave two items and the "and one
            // other" title.
            val hasDisplayText = (plainText != null && !plainText.isEmpty()) || (displayText != null && !displayText.isEmpty())
            if (hasDisplayText) {
                displayAttributionItems = listOf(firstAttribution)
            } else {
                //get a list of attribution items with the same type, without duplicates from the same user
                displayAttributionItems = referredByItems
                        .filter { it.type == firstAttribution.type }
                        .distinctBy { it.authorUsername }
            }
            titleView.text = buildAttributionText(displayAttributionItems)
            // The title is trimmed to one line right after it is set.
            SpannableTextUtils.ellipsizeToLines(titleView, 1)
            val subtitleText = buildSubtitle(displayAttributionItems)
            // Only a SpannedString subtitle is passed to the one-line ellipsizing; other
            // CharSequence types are set unchanged.
            if (subtitleText is SpannedString) {
                SpannableTextUtils.ellipsizeToLines(subtitleView, 1)
            }
            subtitleView.setText(subtitleText)

            var attributionList = buildFacePileList(displayAttributionItems)
            avatarView.setFacePileList(attributionList)

            // The listener captures this call's display list, so a later bind replaces it along
            // with the list.
            avatarView.setOnClickListener { view -> onFirstAttributionClick(displayAttributionItems, this, view) }
            setBadge(firstAttribution)
        } else {
            visibility = GONE
        }

        //use the first attribution to determine the original item
        return if (firstAttribution != null) firstAttribution.findOriginal() else null
    }

    fun bindStatusAttribution(section: Section, item: FeedItem): FeedItem? {
        this.item = item
        this.section = section
        var displayAttributionItems: List<FeedItem>
        // A status whose primary item is a magazine add shows the item it was added from; any
        // other item is shown as itself. The list therefore holds one item, so the multi-author
        // title branch is not reached from here.
        if (item.isStatus && item.primaryItem.isAttributionAdd() && item.findOriginal() != item) {
            displayAttributionItems = listOf(item.findOriginal())
        } else {
            displayAttributionItems = listOf(item)
        }
        titleView.text = buildAttributionText(displayAttributionItems)

        subtitleView.text = buildSubtitle(displayAttributionItems)

        var attributionList = buildFacePileList(displayAttributionItems)
        avatarView.setFacePileList(attributionList)

        avatarView.setOnClickListener { view -> onAttributionItemsClick(displayAttributionItems, this, view) }
        setBadge(displayAttributionItems.first())
        return displayAttributionItems.first()
    }

    /**
     * A service icon URL takes priority over the add or like badge, e.g. a liked item from a
     * service with an icon shows the icon. With neither, the badge is hidden.
     */
    private fun setBadge(item: FeedItem) {
        var attributionType: AttributionBadgeView.Type? = null
        if (item.isAttributionAdd()) {
            attributionType =  AttributionBadgeView.Type.ADD
        } else if (item.isAttributionLike()) {
            attributionType =  AttributionBadgeView.Type.LIKE
        }
        val badgeUrl = FlipboardManager.instance.getServiceIconUrl(item.service)

        if (badgeUrl != null) {
            badgeView.setBadgeUrl(badgeUrl)
            badgeView.visibility = View.VISIBLE
        } else if (attributionType != null) {
            badgeView.attribution = attributionType
            badgeView.visibility = View.VISIBLE
        } else {
            badgeView.visibility = View.GONE
        }
    }

    /**
     * Public, but it reads the bound item and section, so a bind call must run first. Branches
     * follow the bound item's shape before falling back to how many display items there are.
     */
    fun buildAttributionText(displayAttributionItems: List<FeedItem>): CharSequence {
        val builder = SpannableStringBuilder()
        val firstAttributionItem = displayAttributionItems.first()
        val primaryItem = item.primaryItem

        // For a retweet, the title names the original author of the first display item, linked
        // when allowed, followed by the username.
        if (primaryItem.isRetweetText) {
            val firstOriginal = firstAttributionItem.findOriginal()
            builder.append(buildAuthorName(firstOriginal))
            val authorUsername = firstOriginal.authorUsername
            if (authorUsername != null) {
                builder.append(" ")
                builder.append(buildUsernameSpan(authorUsername))
            }
        } else if (item.isStatus && item.isAttributionAdd() && item.findOriginal() != item) {
            val original = item.findOriginal()
            if (original.authorDisplayName != null) {
                builder.append(buildAuthorName(original))
            }
            val authorUsername = original.authorUsername
            if (authorUsername != null) {
                builder.append(" ")
                builder.append(buildUsernameSpan(authorUsername))
            }
        } else if (firstAttributionItem.isAttributionTweet() && primaryItem.findOriginal() != primaryItem) {
            // For a tweet-type attribution, this checks the bound item's own author feed against
            // the section and shows that author bold and unlinked when it matches.
            if (isAuthorInSection(item, section)) {
                val builderHeader = SpannableStringBuilder(item.authorDisplayName ?: "")
                builderHeader.setSpan(TypefaceSpan2(FlipboardManager.instance.mediumTypeface), 0, builderHeader.length, 0)
                builder.append(builderHeader)
            } else {
                if (item.authorDisplayName != null) {
                    builder.append(buildAuthorName(item))
                }
            }
            val authorUsername = item.authorUsername
            if (authorUsername != null) {
                builder.append(" ")
                builder.append(buildUsernameSpan(authorUsername))
            }
        } else if (displayAttributionItems.size == 1) {
            val attributionText = buildAuthorName(firstAttributionItem)
            if (attributionText != null) {
                builder.append(attributionText)
                if (firstAttributionItem.isAttributionTweet()) {
                    val authorUsername = firstAttributionItem.authorUsername
                    if (authorUsername != null) {
                        builder.append(" ")
                        builder.append(buildUsernameSpan(authorUsername))
                    }
                }
            }
        } else if (displayAttributionItems.size > 1) {
            val firstAuthorName = firstAttributionItem.authorDisplayName

            // Several items whose first author has no name give an empty title.
            if (firstAuthorName == null || firstAuthorName.isEmpty()) {
                return builder
            }

            // More than two items use the "and others" format with count size - 1. For example, 4
            // items give the first name and 3, while 2 items use the "one other" format with 1.
            val sizeResId = if (displayAttributionItems.size > 2) StringIds.attribution_and_others_format else StringIds.attribution_and_one_other_format

            val attributionText = StringFormatter.format(
                    resources.getString(sizeResId), firstAuthorName,
                    displayAttributionItems.size - 1)
            builder.append(attributionText)

            // indexOf finds the first place the name appears in the formatted text, and that range
            // becomes clickable and medium weight.
            val clickActionStartIndex = builder.indexOf(firstAuthorName)
            val linkColor = if (inverted) RxUtils.getColorFromResource(context, ColorIds.inverted_text) else RxUtils.getColorFromAttribute(context, ColorRes2.link_color)
            val clickableSpan = object : SpannableTextUtils.TextColorClickableSpan(linkColor) {
                // Tapping the name opens the first author's feed and does nothing when that item
                // has no author feed link.
                override fun onClick(widget: View) {
                    val feedLink = firstAttributionItem.authorSectionLink
                    if (feedLink != null) {
                        val navigator = SectionLauncher.Factory.fromFeedLink(feedLink)
                        navigator.start(context, "layout")
                    }
                }

                override fun updateDrawState(ds: TextPaint) {

                    ds.setColor(textColor)
                }
            }

            builder.setSpan(clickableSpan, clickActionStartIndex, clickActionStartIndex + firstAuthorName.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.setSpan(TypefaceSpan2(FlipboardManager.instance.mediumTypeface), clickActionStartIndex, clickActionStartIndex + firstAuthorName.length, 0)
        }
        return builder
    }

    companion object {
        /**
         * The avatar tap acts only with exactly one display item. It opens the author feed of the
         * original behind that item's primary item, and with several items the tap does nothing.
         */
        private fun onFirstAttributionClick(displayAttributionItems: List<FeedItem>, attribution: ItemActionBarAttribution, view: View) {
            if (displayAttributionItems.size == 1) {
                val firstAttribution = displayAttributionItems.firstOrNull()
                val feedLink = firstAttribution?.primaryItem?.findOriginal()?.authorSectionLink
                if (feedLink != null) {
                    SectionLauncher.Factory.fromFeedLink(feedLink).start(attribution.context, "layout")
                }
            }
        }

        /**
         * Same rule as the handler above: only a single display item leads to navigation, through
         * the original's author feed link.
         */
        private fun onAttributionItemsClick(displayAttributionItems: List<FeedItem>, attribution: ItemActionBarAttribution, view: View) {
            if (displayAttributionItems.size == 1) {
                val firstAttribution = displayAttributionItems.firstOrNull()
                val feed = firstAttribution?.primaryItem?.findOriginal()?.authorSectionLink
                if (feed != null) {
                    SectionLauncher.Factory.fromFeedLink(feed).start(attribution.context, "layout")
                }
            }
        }
    }
}
