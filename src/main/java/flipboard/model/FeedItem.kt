/*
 * Models one feed entry and answers layout, sharing and ad questions about it, mostly from its
 * `type` string (through `isType`) and its linked items. `referredByItems` gives `primaryItem`,
 * the first non-comment referrer or the item itself. The caption, attribution and retweet checks
 * are built on `primaryItem`, and `findOriginal` follows the `original` and `originalFlip` chain.
 * `setNewCommentary`, `setActivity`, `setLiked` and `setShared` change the commentary on the main
 * thread, then call `notifyCommentaryChanged`. That call reaches the observers registered through
 * `addObserver`, which are held only weakly. The brand-safety sets are gathered by recursing
 * through `items` and `inlineItems`, and `equals`/`hashCode` drive the shared `DiffUtil` callback.
 */
package flipboard.model

import android.net.Uri
import android.util.Patterns
import androidx.recyclerview.widget.DiffUtil
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.section.item.SectionItemStyle
import flipboard.service.AdManager
import flipboard.service.ConfigManager
import flipboard.service.ConfigProvider
import flipboard.service.FeedItemHelper
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
// import flipboard.service.UserSession (left out until UserSession compiles)
import util.HtmlUtils
import util.MutableLazyDelegate
import dk.StringUtils
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.abs

/**
 * A single item unit from the model.
 */
class FeedItem() : ItemFromServer() {
    @Transient
    var hideCaptionInAttribution: Boolean = false
    @Transient
    var hideAvatar: Boolean = false
    @Transient
    var adHolder: AdManager.AdHolder? = null

    /**
     * nativeadx ads use this feed item to hold dfp related values
     */
    @Transient
    var dfpUnifiedNativeAd: NativeAd? = null
    @Transient
    var dfpNativeCustomTemplateAd: NativeCustomFormatAd? = null
    @Transient
    var advertiserName: String? = null
    /**
     * Unlike the ad fields around them, `logoUrl` and `sponsor` are not transient, so they take
     * part in serialization.
     */
    var logoUrl: String? = null
    var sponsor: String? = null
    @Transient
    var sponsorUrl: String? = null
    @Transient
    var sponsoredBy: String? = null
    @Transient
    var presentedBy: String? = null
    @Transient
    var sponsoredUrlClickout: Boolean = false
    @Transient
    var isSponsoredByBrand: Boolean = false
    @Transient
    var isBrandSafetyAd: Boolean = false
    @Transient
    var sponsoredItemLogoImageUrlLightMode: Uri? = null
    @Transient
    var sponsoredItemLogoImageUrlDarkMode: Uri? = null

    /**
     * When set, its additional usage entries are merged over this item's own entries in
     * `findAdditionalUsage`.
     */
    @Transient
    var parentGroup: FeedItem? = null
    var itemInsertIndex: Int = 0
    /**
     * Computed once on first read from `text`; changing `text` afterwards does not change the
     * cached value.
     */
    @delegate:Transient
    val plainText: String? by lazy {
        text?.let { HtmlUtils.stripHTML(it) }
    }
    @delegate:Transient
    val strippedTitle: String? by lazy {
        title?.let { HtmlUtils.stripHTML(it) }
    }
    @Transient
    var referUrl: String? = null
    @Transient
    var positionInFeed: Int? = null

    /**
     * Lazily strips HTML, leading newlines and indents from the excerpt text, then clears the raw excerpt.
     */
    @get:Synchronized
    var strippedExcerptText: String? = null
        get() {
            // The first read that finds `excerptText` present strips it and caches the result.
            // Later reads return the cached value. If neither value exists, the getter returns
            // null and tries again on the next read.
            if (field == null) {
                excerptText?.let { unstrippedExcerptText ->
                    field = HtmlUtils.stripHTML(unstrippedExcerptText).let {
                        stripInitialIndentsAndNewlines(it)
                    }
                    // The raw excerpt is cleared after caching, so the stripped text is now the
                    // only copy and cannot be rebuilt from the raw text.
                    excerptText = null
                }
            }
            return field
        }
    /**
     * Compared with the caller's clock in `shouldFetchActivity`; the starting value 0 makes the
     * first check report that a fetch is due.
     */
    @Transient
    private var activityExpires: Long = 0L

    /**
     * `setNewCommentary` and `setActivity` replace this value, and `setLiked` and `setShared`
     * change it in place.
     */
    @delegate:Transient
    var commentary: CommentaryResult.Item<FeedItem> by MutableLazyDelegate { CommentaryResult.Item() }
    /**
     * References are weak, so registering does not keep an observer alive; cleared references are
     * removed during `notifyCommentaryChanged`.
     */
    @delegate:Transient
    private var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by MutableLazyDelegate { ArrayList(5) }

    @Transient
    var discoModStyle: SectionItemStyle = SectionItemStyle.CAROUSEL

    /**
     * Convenience constructor setting the type of this item.
     */
    constructor(type: String) : this() {
        this.type = type
    }

    /**
     * Copies the link's service, username, user id, title and source URL into the author fields,
     * and builds `authorImage` with the link's `imageURL` as its only non-null argument.
     */
    constructor(link: FeedSectionLink) : this() {
        service = link.service
        authorUsername = link.username
        userid = link.userID
        authorDisplayName = link.title
        sourceURL = link.sourceURL
        authorImage = Image(null, link.imageURL, null, null, null, null)
    }

    /**
     * Returns a new map every time, even when both sources are null; in that case the map is
     * empty. The parent's entries are added last, so they win on shared keys. Example: own {a:1}
     * and parent {a:2, b:3} give {a:2, b:3}.
     */
    fun findAdditionalUsage(): Map<String, Any?>? {
        val additionalUsage = mutableMapOf<String, Any?>()
        this.additionalUsage?.let { additionalUsage.putAll(it) }
        parentGroup?.findAdditionalUsage()?.let { additionalUsage.putAll(it) }
        return additionalUsage
    }

    val originalWidth: Int
        get() = availableImage?.original_width ?: 0

    val originalHeight: Int
        get() = availableImage?.original_height ?: 0

    /**
     * The checks run in order, and any failure returns false: there must be an image, `nsfw` must
     * not be positive, the image must be at least the screen size scaled by the two factors and
     * divided by density, and the image itself must allow full bleed. Last, the aspect ratios must
     * differ by less than the configured limit. Example: a 0.5625 display ratio and a 0.6 image
     * ratio differ by 0.0375.
     */
    fun canShowFullBleedImage(pixelWidth: Float, pixelHeight: Float): Boolean {
        val availableImage = availableImage ?: return false
        val nsfw = nsfw
        if (nsfw > 0) {
            return false
        }
        val resources = FlipboardManager.instance.appResources
        val density = resources.displayMetrics.density
        val displayWidth = StringUtils.screenWidth() * pixelWidth / density
        val displayHeight = StringUtils.screenHeight() * pixelHeight / density
        if (availableImage.original_width < displayWidth || availableImage.original_height < displayHeight) {
            return false
        }
        if (!availableImage.canShowFullBleed()) {
            return false
        }
        val itemRatio = availableImage.aspectRatio()
        val displayRatio = displayWidth / displayHeight
        return abs(itemRatio - displayRatio) < ConfigManager.getConfig().imageMaxFullBleedRatioDifference
    }

    /**
     * Null images count as false; one image that allows cover display is enough.
     */
    fun canShowOnCover(): Boolean {
        return inlineImage?.canShowOnCover() == true || albumArtImage?.canShowOnCover() == true ||
                    image?.canShowOnCover() == true
    }

    /**
     * A large image whose file extension maps to a GIF type is returned whatever the requested
     * size; every other image uses its best fit for the given size.
     */
    fun getBestUrl(displayWidth: Int, displayHeight: Int): String? {
        val availableImage = availableImage ?: return null

        val largeURL = availableImage.largeURL
        if (largeURL != null) {
            val contentType = HtmlUtils.mimeType(null, HtmlUtils.fileExtension(largeURL))
            if (contentType != null && contentType.contains("gif")) {
                return largeURL
            }
        }


        return availableImage.getBestFitUrl(displayWidth, displayHeight)
    }


    /**
     * True when a non-comment referrer exists, because `primaryItem` is then a different object
     * from this item.
     */
    fun hasServiceItem(): Boolean {
        return primaryItem !== this
    }


    val idString: String?
        get() {
            return id?.toString()
        }


    /**
     * False when `reason`, its section links or the list itself is null or empty.
     */
    fun hasReason(): Boolean {
        return reason?.sectionLinks?.isEmpty() == false
    }

    val firstAttributionItem: FeedItem?
        get() = referredByItems?.find { it.isStatus || it.isAttributionLike() || it.isAttributionTweet() }


    val flipAttributionItem: FeedItem?
        get() = referredByItems?.find { it.isStatus }


    /**
     * Each of these link getters returns the first entry in `sectionLinks` whose type matches, or
     * null when there is none.
     */
    val detailSectionLink: FeedSectionLink?
        get() =
            getSectionLink("link")


    val authorSectionLink: FeedSectionLink?
        get() =
            getSectionLink("author")


    val magazineSectionLink: FeedSectionLink?
        get() =
            getSectionLink("magazine")

    val communitySectionLink: FeedSectionLink?
        get() =
            getSectionLink("community")

    val topicSectionLink: FeedSectionLink?
        get() =
            getSectionLink("topic")

    /**
     * The author link's title is preferred; the topic link's title is used only when there is no
     * author link.
     */
    val topicName: String?
        get() = (authorSectionLink ?: topicSectionLink)?.title

    val relatedTopics: List<FeedSectionLink>
        get() = sectionLinks?.filter { it.isType("topic") } ?: listOf()

    val relatedTopicTags: List<String>
        get() {
            return relatedTopics.map {
                it.topicTag
            }
        }

    /**
     * Splits the stripped title on whitespace, trims edge punctuation and lowercases each word in
     * the default locale. It then adds the keywords of child and inline items recursively.
     * Example: a title of "Stocks, Rally!" gives {"stocks", "rally"}.
     */
    fun getBrandSafetyKeywords(): MutableSet<String> {
        val keywords = mutableSetOf<String>()
        val strippedTitle = strippedTitle
        val nlp = strippedTitle?.let { BrandSafetyTargetingKeys.whitespaceRegex.split(it, 0) }
        keywords.addAll(nlp?.map {
            BrandSafetyTargetingKeys.edgePunctuationRegex.replace(it, "").lowercase(Locale.getDefault())
        }
            ?: listOf())

        items?.forEach { feedItem ->
            keywords.addAll(feedItem.getBrandSafetyKeywords())
        }
        inlineItems?.forEach { feedItem ->
            keywords.addAll(feedItem.getBrandSafetyKeywords())
        }

        // The word list is looked up by the default locale's language code. When there is no
        // entry, nothing is removed. Removal happens after merging, so child items' words are
        // filtered too.
        val useless = ConfigProvider.getConfigSetting().adBrandSafetyUselessWords[Locale.getDefault().language]
            ?.map { it.lowercase(Locale.getDefault()) } ?: listOf()
        keywords.removeAll(useless.toSet())
        return keywords
    }

    fun getBrandSafetyTags(): MutableSet<String> {
        val tags = mutableSetOf<String>()
        // If the "brandSafety" value is missing or is not an ArrayList, this item adds no tags of
        // its own, though its children can still add tags.
        tags.addAll((additionalUsage?.get("brandSafety") as? ArrayList<String> ?: listOf()))
        items?.forEach {
            tags.addAll(it.getBrandSafetyTags())
        }
        inlineItems?.forEach {
            tags.addAll(it.getBrandSafetyTags())
        }
        return tags
    }

    /**
     * Collects this item's topic tags plus those of all child and inline items, recursively; the
     * set removes duplicates.
     */
    fun getBrandSafetyAdjacentTopics(): MutableSet<String> {
        val topics = mutableSetOf<String>()
        topics.addAll(relatedTopicTags)
        items?.forEach {
            topics.addAll(it.getBrandSafetyAdjacentTopics())
        }
        inlineItems?.forEach {
            topics.addAll(it.getBrandSafetyAdjacentTopics())
        }
        return topics
    }

    val sectionIdToReportWhenFlagged: String?
        get() {
            // Starts from the remote id of the first reason link, or falls back to `sectionID`
            // when there is no such link.
            var remoteId = reason?.sectionLinks?.firstOrNull()?.remoteid ?: sectionID

            // For the cover-stories section, the author link's remote id replaces it when that id
            // is non-empty. The author link is read from `primaryItem`, unless the primary item
            // has no links and this item has some.
            if (remoteId == "auth/flipboard/coverstories") {
                // fall back to this item's links when the primary item has none
                val item = if (primaryItem.sectionLinks.isNullOrEmpty() && !sectionLinks.isNullOrEmpty()) {
                    this
                } else {
                    primaryItem
                }

                val authorRemoteId = item.authorSectionLink?.remoteid

                if (!authorRemoteId.isNullOrEmpty()) {
                    remoteId = authorRemoteId
                }
            }
            return remoteId
        }

    /**
     * A null or blank source domain cannot be muted, and neither can any domain on the configured
     * immune list.
     */
    val canMute: Boolean
        get() {
            val sourceDomain = sourceDomain
            return !sourceDomain.isNullOrBlank() && !ConfigManager.getConfig().muteImmuneDomainList.contains(sourceDomain)
        }

    /**
     * A `dateCreated` of 0 is treated as having no date.
     */
    fun hideTimelineDate(): Boolean {
        return hideTimelineDate || dateCreated == 0L
    }

    fun hasSocialContext(): Boolean {
        return this.isStatus || !referredByItems.isNullOrEmpty()
    }

    fun hasReferredByItems(): Boolean {
        return !referredByItems.isNullOrEmpty()
    }

    /**
     * Needs the item's flag and the service's flag, plus at least one share button title on the
     * service.
     */
    fun canShare(service: ConfigService): Boolean {
        return canShare && service.canShare &&
                (service.primaryShareButtonTitleKey != null || service.secondaryShareButtonTitleKey != null)
    }

    fun canShareUrl(): Boolean {
        return canShareLink && !sourceURL.isNullOrEmpty()
    }

    /**
     * True only if some referrer has an author display name.
     */
    fun hasItemActionBarAttribution(): Boolean {
        return !referredByItems.isNullOrEmpty() && referredByItems?.any {
            it.authorDisplayName != null
        } == true
    }

    /**
     * True when the primary item's original chain leads to a different object and the primary item
     * is not from flipboard. `hasDoubleChinAttribution` is the same check for flipboard items.
     */
    fun hasRetweetAttribution(): Boolean {
        return primaryItem.findOriginal() !== primaryItem && primaryItem.service != "flipboard"
    }


    /**
     * A status item uses its own plain text; any other item uses the plain text of its first
     * status referrer, if there is one.
     */
    val statusText: String?
        get() {
            return if (isStatus) {
                plainText
            } else {
                referredByItems?.firstOrNull {
                    it.isStatus
                }?.plainText
            }
        }

    /**
     * Compares without regard to case, unlike `isFromThirdPartyService`, which needs an exact
     * "flipboard".
     */
    fun isFlipboardItem(): Boolean {
        return service?.let { it.equals("flipboard", true) || it.equals("googlereader", true) } == true
    }

    val isGoogleReaderItem: Boolean
        get() = "googlereader" == service && ("googlereader" == sectionID || sectionID?.startsWith("auth/googlereader") == true)

    /**
     * Compared by identity in `hasServiceItem` and `captionItem` to tell whether a referrer
     * exists.
     */
    val primaryItem: FeedItem
        get() = referredByItems?.firstOrNull {
            !it.isComment()
        } ?: this

    val captionItem: FeedItem?
        get() {
            val primaryPlainText = primaryItem.plainText
            // Used only when the primary item is a referrer with non-empty plain text that differs
            // from this item's title, ignoring case.
            val captionItem = if (primaryItem !== this && !primaryPlainText.isNullOrEmpty() && !title.equals(primaryPlainText, ignoreCase = true)) {
                primaryItem
            } else {
                null
            }
            return captionItem
        }

    val captionText: String?
        get() {
            // A retweet primary item gives no caption. For an attribution tweet whose original
            // differs, the caption is this item's own plain text. Otherwise it is the first
            // referrer's plain text, when that referrer is not a comment or retweet, has text, and
            // the title is empty or different. The fallback is the caption item's raw `text`.
            var caption = if (primaryItem.isRetweetText) {
                null
            } else {
                val attributionTweet = primaryItem.isAttributionTweet()
                val isAttributionTweet = attributionTweet && !primaryItem.isRetweetText && primaryItem.findOriginal() != primaryItem
                val firstRefItem = referredByItems?.firstOrNull()
                if (isAttributionTweet) {
                    plainText
                } else if (firstRefItem != null && !firstRefItem.isComment() &&
                        !firstRefItem.plainText.isNullOrEmpty() && !firstRefItem.isRetweetText &&
                        (title.isNullOrEmpty() || !title.equals(firstRefItem.plainText, ignoreCase = true))) {
                    firstRefItem.plainText
                } else {
                    captionItem?.text
                }
            }

            // `matches()` needs the whole string to be a web address, so a caption that only
            // contains a link is kept; a null caption is tested as an empty string.
            val matcher = Patterns.WEB_URL.matcher(caption ?: "")
            val isLink = matcher.matches()
            if (isLink) {
                caption = null
            }
            return caption
        }

    fun hasDoubleChinAttribution(): Boolean {
        return primaryItem.findOriginal() !== primaryItem && primaryItem.service == "flipboard"
    }

    fun isAudio(): Boolean {
        return this.isType("audio")
    }

    fun isAlbum(): Boolean {
        return this.isType("album")
    }

    fun isImage(): Boolean {
        return this.isType("image")
    }

    val isVideo: Boolean
        get() = this.isType("video")

    /**
     * Any VAST payload counts, as does the promoted-video type.
     */
    fun isVideoAd(): Boolean {
        return this.isCinemaLoop() || vast != null
    }

    fun isVast(): Boolean {
        return vast != null
    }

    val isMraidAd: Boolean
        get() = this.isType("mraid")

    val isMraidAdx: Boolean
        get() = this.isType("mraid-adx")

    /**
     * A 1x1 size marks full bleed. For mraid-adx only the first DFP size is checked. If that
     * fails, the code falls to the plain mraid check, which an mraid-adx item can never pass
     * because its type differs.
     */
    val isMraidFullBleed: Boolean
        get() {
            if (this.isMraidAdx) {
                val dfpSize = dfp_ad_sizes?.firstOrNull()

                if (dfpSize != null) {
                    if (dfpSize.width == 1 && dfpSize.height == 1) {
                        return true
                    }
                }
            }
            return this.isMraidAd && this.size?.width == 1 && this.size?.height == 1
        }

    /**
     * Also true when the item this one refers to is itself such an ad, checked recursively through
     * `refersTo`.
     */
    val isAdWithWebView: Boolean
        get() = this.isMraidAd || this.isMraidAdx || this.isNativeAdx || refersTo?.isAdWithWebView == true

    val isNativeAd: Boolean
        get() = this.isType("native-ad")

    val isNativeAdx: Boolean
        get() = this.isType("native-adx")

    val isRateMe: Boolean
        get() = this.isType("synthetic-rate-me")

    val isBriefingTopicCard: Boolean
        get() = this.isType("topic_card")

    val isDfpRedirect: Boolean
        get() = this.isType("dfp-redirect")

    /**
     * Needs both the native-adx type and a loaded custom-format ad.
     */
    val isDfpCustomTemplateAd: Boolean
        get() = this.isNativeAdx && dfpNativeCustomTemplateAd != null

    fun isPost(): Boolean {
        return this.isType("post")
    }

    fun isSection(): Boolean {
        return this.isType("section")
    }

    val isSectionCover: Boolean
        get() = this.isType("sectionCover")

    val isStatus: Boolean
        get() = this.isType("status")

    fun isActivityItem(): Boolean {
        return this.isType("activity")
    }

    private fun isComment(): Boolean {
        return this.isType("comment")
    }

    fun isPromotedAction(): Boolean {
        return this.isType("promotedAction")
    }

    /**
     * A status that does not come from a third-party service, that is, a status from flipboard.
     */
    fun isAttributionAdd(): Boolean {
        return !isFromThirdPartyService() && this.isStatus
    }

    fun isPagebox(): Boolean {
        return this.isType("pagebox")
    }

    /**
     * Uses the referred item when there is one, so a wrapper item reports on its target.
     */
    val isSponsoredStoryboard: Boolean
        get() {
            val item = refersTo ?: this
            return item.dfpNativeCustomTemplateAd != null && item.isStoryboardSection()
        }

    fun isSidebar(): Boolean {
        return this.isType("sidebar")
    }

    fun isGroup(): Boolean {
        return this.isType("group")
    }

    fun isStoryboardSection(): Boolean {
        return this.isSection() && section?.feedType == "bundle"
    }

    val isRecommendedTopics: Boolean
        get() = "recommendedTopics" == groupType

    val isRecommendedMagazines: Boolean
        get() = "recommendedMagazines" == groupType

    /**
     * Any non-empty `similarItems` list makes this item a round-up.
     */
    val isRoundUp: Boolean
        get() = !similarItems.isNullOrEmpty()

    fun canLike(service: ConfigService): Boolean {
        return service.supportsLike && canLike
    }

    /**
     * Unlike also needs every condition of `canLike`.
     */
    fun canUnlike(service: ConfigService): Boolean {
        return canLike(service) && service.supportsUnlike && canUnlike
    }

    /**
     * Takes this item first, then its inline image items, and keeps their available images that
     * allow cropping. Example: maxCount 2 with three croppable images returns the first two; a
     * negative count makes `take` throw.
     */
    fun getCroppableImages(maxCount: Int): List<Image> {
        return listOf(this)
                .plus(inlineItems?.filter { it.isImage() } ?: listOf())
                .mapNotNull { it.availableImage }
                .filter { !it.noCrop() }
                .take(maxCount)
    }


    // returns null if there is no service
    fun socialServiceName(): String? {
        // items with a flipboard social id are treated as the "flipboard" service
        return if (flipboardSocialId != null) "flipboard" else service
    }


    /**
     * A null service also counts as third party, because only the exact string "flipboard" fails
     * the check.
     */
    fun isFromThirdPartyService(): Boolean {
        return "flipboard" != service
    }

    fun isFromMastodon(): Boolean {
        return "mastodon" == service
    }

    fun isFromBluesky(): Boolean {
        return "bluesky" == service
    }

    fun isFromPixelfed(): Boolean {
        return "pixelfed" == service
    }

    /**
     * Both this layout check and `isDiscoMod` return false on tablets, whatever the render hints
     * say.
     */
    val isStoryBoard: Boolean
        get() {
            return FlipboardManager.instance.isNotTablet && "carousel" == groupRenderHints?.preferredLayoutStyle
        }

    val isDiscoMod: Boolean
        get() {
            return FlipboardManager.instance.isNotTablet && isGroup() && "discoveryModule" == groupRenderHints?.preferredLayoutStyle
        }

    /**
     * Counts 1 for this item's croppable available image, plus each inline image item whose
     * available image exists and can be cropped. Example: an own croppable image plus two such
     * inline images gives 3.
     */
    fun getImageCount(): Int {
        return (availableImage?.let { 0 + (if (!it.noCrop()) 1 else 0) } ?: 0) +
                (inlineItems?.count { it.isImage() && it.availableImage?.noCrop() == false } ?: 0)
    }

    val availableImage: Image?
        get() {
            // Section tiles
            if (isSection() || isSectionCover) {
                return section?.tileImage
            }

            val posterImage = posterImage
            if (isVideo && posterImage != null && posterImage.isValid ?: false) {
                return posterImage
            }

            // An album with no valid child image falls through to the item's own images.
            if (isAlbum()) {
                val albumImage = items?.asSequence()?.map { it.availableImage }?.firstOrNull { it?.isValid == true }
                if (albumImage != null) {
                    return albumImage
                }
            }


            // Takes the first valid image in the order inline, album art, then the main image.
            return listOf(inlineImage, albumArtImage, image).firstNotNullOfOrNull { if (it?.isValid == true) it else null }
        }

    @JvmOverloads
    fun setNewCommentary(activity: CommentaryResult.Item<FeedItem>?, resetCommentary: Boolean = true) {
        // A null argument does nothing. The update is posted to the main thread, so the commentary
        // changes after this call returns.
        activity?.let { newCommentary ->
            FlipboardManager.instance.runOnMainThread {
                if (resetCommentary) {
                    // keep the existing facepile when the new commentary has none
                    if (newCommentary.commentary.firstOrNull { it.isFacepile } == null) {
                        // When the new commentary has no facepile entry, the old facepile entries
                        // are added to it before it replaces the current commentary.
                        val newFacepile = commentary.commentary.filter { it.isFacepile }
                        newFacepile.forEach { newCommentary.commentary.add(it) }
                    }
                    commentary = newCommentary
                } else {
                    // Without a reset, the new entries are appended to the existing commentary and
                    // nothing is carried over.
                    commentary.commentary.addAll(newCommentary.commentary)
                }
                notifyCommentaryChanged()
            }
        }
    }

    fun isLikeable(): Boolean {
        return this.canLike && !this.socialActivityId.isNullOrBlank()
    }

    /**
     * Does nothing if the item cannot be liked or the user has no account for its service.
     * Observers are told only when `commentary.setLiked` reports true.
     */
    fun setLiked(liked: Boolean) {
        if (!isLikeable()) {
            return
        }

        val account = FlipboardManager.instance.currentUser.findAccount(service)

        account?.run {
            if (commentary.setLiked(liked, service, serviceId, screenname, name, profileImageUrl)) {
                FlipboardManager.instance.runOnMainThread {
                    notifyCommentaryChanged()
                }
            }
        }
    }

    fun isLiked(): Boolean {
        val account = FlipboardManager.instance.currentUser.findAccount(service)
        // Needs a likeable item, an account for the item's service, and a like recorded for that
        // account in the commentary.
        return isLikeable() && account != null && commentary.isLiked(account.service, account.serviceId)
    }

    fun isLikeSubtype(): Boolean {
        return "like" == subtype
    }

    fun isAttributionLike(): Boolean {
        return "like" == type
    }

    fun isAttributionTweet(): Boolean {
        return "twitter" == service
    }

    fun isAttributionYouTube(): Boolean {
        return sourceDomain == "youtube.com"
    }

    /**
     * An empty or missing size list gives null from `maxOrNull`/`minOrNull`, so these four getters
     * fall back to 300x250.
     */
    val maxDfpAdHeight: Int
        get() = dfp_ad_sizes?.map { it.height }?.maxOrNull() ?: 250

    val maxDfpAdWidth: Int
        get() = dfp_ad_sizes?.map { it.width }?.maxOrNull() ?: 300

    val minDfpAdHeight: Int
        get() = dfp_ad_sizes?.map { it.height }?.minOrNull() ?: 250

    val minDfpAdWidth: Int
        get() = dfp_ad_sizes?.map { it.width }?.minOrNull() ?: 300

    val dfpMediaContent: MediaContent?
        get() = dfpUnifiedNativeAd?.mediaContent

    val flintAd: Ad?
        get() = adHolder?.ad

    /**
     * The item's own metric values are preferred over those of the held ad.
     */
    val adMetricValues: AdMetricValues?
        get() = metricValues ?: flintAd?.metric_values

    fun isCinemaLoop(): Boolean {
        return this.isType("promotedVideo")
    }

    /**
     * A null user id or "0" is never the author; otherwise the id is compared with the primary
     * item's user id.
     */
    fun isAuthor(user: UserSession): Boolean {
        val originalUserID = primaryItem.userid
        return user.uid != null && "0" != user.uid && (user.uid == originalUserID)
    }

    fun isType(type: String): Boolean {
        return this.type == type
    }

    /**
     * `didChange` is computed before the merge replaces `commentary`. Observers are told only when
     * the merge brought something new, while the expiration is always recorded.
     */
    fun setActivity(activity: CommentaryResult.Item<FeedItem>?, expiration: Long) {
        activity?.let { newActivity ->
            FlipboardManager.instance.runOnMainThread {
                activityExpires = expiration
                val didChange = commentary.hasChanged(newActivity)
                commentary = commentary.mergeInto(newActivity)
                if (didChange) {
                    notifyCommentaryChanged()
                }
            }
        }
    }

    /**
     * The test is inclusive: the fetch is due at the expiration time itself.
     */
    fun shouldFetchActivity(now: Long): Boolean {
        return activityExpires <= now
    }

    fun canFetchActivity(): Boolean {
        return FeedItemHelper.itemTypes.contains(this.type) && canFetchCommentary
    }

    /**
     * Runs on the main thread and does nothing when the user has no account for the item's
     * service.
     */
    fun setShared() {
        FlipboardManager.instance.runOnMainThread {
            FlipboardManager.instance.currentUser.findAccount(service)?.run {
                commentary.setShared(service, serviceId, screenname, name, profileImageUrl)
                notifyCommentaryChanged()
            }
        }
    }

    val moreStoriesSectionLink: FeedSectionLink?
        get() =
            getSectionLink("moreStories")


    val moreStoriesUserSectionLink: FeedSectionLink?
        get() =
            getSectionLink("moreStoriesUser")

    /**
     * The first link of type "subsection" with link type "feature".
     */
    val optOutSectionLink: FeedSectionLink?
        get() =
            sectionLinks?.firstOrNull {
                it.type == "subsection" && it.linkType == "feature"
            }

    fun notifyCommentaryChanged() {
        // Iterates over a copy, so cleared references can be removed, and observers can add or
        // remove themselves, without breaking the loop.
        commentaryChangedObservers.toList().forEach {
            val observer = it.get()
            if (observer != null) {
                observer.onCommentaryChanged(this)
            } else {
                commentaryChangedObservers.remove(it)
            }
        }
    }

    /**
     * Duplicates are found by identity, so the same observer is stored only once.
     */
    fun addObserver(observer: CommentaryChangedObserver) {
        val exists = commentaryChangedObservers.any {
            observer === it.get()
        }
        if (!exists) {
            commentaryChangedObservers.add(WeakReference(observer))
        }
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        commentaryChangedObservers.removeAll {
            it.get() === observer
        }
    }

    /**
     * Follows `original` before `originalFlip` at each step until neither exists, returning the
     * last item reached. `originalItem` goes only one step.
     */
    fun findOriginal(): FeedItem {
        return original?.findOriginal() ?: originalFlip?.findOriginal() ?: this
    }

    val originalItem: FeedItem?
        get() = original ?: originalFlip

    fun getGalleryCustomizations(): List<GalleryCustomizations>? = customizer?.customizations?.itemRenderHints?.galleryLayout

    fun getOverlayCustomizations(): List<OverlayCustomizations>? = getItemRenderHints()?.overlays
    fun getCustomizerVideoUrl(): String? = customizer?.url

    fun getMultiPageSpan(): Int = customizer?.customizations?.itemRenderHints?.multipageSpan ?: -1
    fun getItemRenderHints(): CustomizationsRenderHints? = customizer?.customizations?.itemRenderHints

    /**
     * The elvis operator binds tighter than `>`, so a missing span becomes 0 and only a span above
     * 0 counts as multi-page.
     */
    fun isMultiPage(): Boolean = getItemRenderHints()?.multipageSpan?.compareTo(0) ?: 0 > 0

    override fun equals(other: Any?): Boolean {
        if (other === this) return true

        // The held ad is compared by identity, so the same id with a different ad instance is not
        // equal.
        return other is FeedItem && other.id == id && other.hashCode == hashCode && other.flintAd === flintAd
    }

    override fun hashCode(): Int {
        // Combines the same three values that `equals` compares, so equal items share a hash.
        return (id.hashCode() * 31 + hashCode.hashCode()) * 31 + (flintAd?.hashCode() ?: 0)
    }

    private fun getSectionLink(type: String): FeedSectionLink? = sectionLinks?.firstOrNull {
        it.isType(type)
    }

    /**
     * Inline video items qualify with an H.264 URL, or with a youtube.com source URL, and need
     * non-negative width and height.
     */
    val inlineH264OrYoutubeVideoItem: FeedItem?
        get() = inlineItems?.firstOrNull {
            it.isVideo && (it.h264URL != null || "youtube.com" == it.sourceDomain && it.sourceURL != null) && it.width > -1 && it.height > -1
        }
    val inlineH264VideoItem: FeedItem?
        get() = inlineItems?.firstOrNull {
            it.isVideo && it.h264URL != null && it.width > -1 && it.height > -1
        }
    val largestUrl: String?
        get() = getBestUrl(Int.MAX_VALUE, Int.MAX_VALUE)
    val videoUrl: String?
        get() = this.videoSiteURL ?: this.sourceURL

    val imageUrl: String?
        get() {
            val posterImage = posterImage
            // The poster image is used here without the validity check that `availableImage`
            // makes.
            if (isVideo && posterImage != null) {
                return posterImage.getImage()
            }
            // Tries an album child's URL first, then the medium size across inline, album art and
            // main image, then large, then small.
            return (if (isAlbum()) {
                items?.mapNotNull { it.imageUrl }?.firstOrNull()
            } else {
                null
            }) ?: inlineImage?.mediumURL ?: albumArtImage?.mediumURL ?: image?.mediumURL
            ?: inlineImage?.largeURL ?: albumArtImage?.largeURL ?: image?.largeURL
            ?: inlineImage?.smallURL ?: albumArtImage?.smallURL ?: image?.smallURL
        }

    fun hasSameSourceUrl(other: FeedItem): Boolean {
        // Which URL kind to compare depends only on whether `other` is AMP. Each side falls back
        // to its referred item's URL, and two missing URLs never match.
        return if (other.isAMP) {
            (sourceAMPURL ?: refersTo?.sourceAMPURL) == (other.sourceAMPURL ?: other.refersTo?.sourceAMPURL)
                    && ((sourceAMPURL ?: refersTo?.sourceAMPURL) != null)
        } else {
            (sourceURL ?: refersTo?.sourceURL) == (other.sourceURL ?: other.refersTo?.sourceURL)
                    && ((sourceURL ?: refersTo?.sourceURL) != null)
        }
    }

    val isAMP: Boolean
        get() = !sourceAMPURL.isNullOrEmpty()

    interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }


    /** Server flag: the item's image may be saved to the device. */
    @JvmField
    var canSaveImage: Boolean = true

    /** Server flag: the item belongs to a private section. */
    @JvmField
    var _private: Boolean = false
    /** On a magazine cover: the item the cover features, which the cover row is matched against. */
    var mainItem: FeedItem? = null
    /** A short clip of a video item, played inline in place of the full [h264URL]. */
    var videoClipURL: String? = null

    /** The line under a module's title (discovery modules), as the server sends it. */
    var subtitle: String? = null

    companion object {
        // Newlines and tabs are only replaced within the first 80 characters of the excerpt text.
        private const val CHARACTER_LENGTH_TO_STRIP_NEWLINES = 80
        /**
         * Only newlines and tabs in the first 80 characters become spaces; the rest is kept as is.
         * "\r\n" is replaced before "\n", so it becomes one space, not two. Example: in a
         * 100-character text with newlines at 10 and 90, only the one at 10 is replaced.
         */
        private fun stripInitialIndentsAndNewlines(excerptText: String): String {
            val lengthLimit: Int = CHARACTER_LENGTH_TO_STRIP_NEWLINES
            return if (excerptText.length > lengthLimit) {
                // Strip newlines and indents for first 80 or less characters and return concatenated with leftover excerpt
                val (firstPart, secondPart) = excerptText.substring(
                    0,
                    lengthLimit
                ) to excerptText.substring(lengthLimit)
                firstPart
                    .replace("\r\n", " ")
                    .replace("\n", " ")
                    .replace("\t", " ").plus(secondPart)
            } else {
                // don't slice, return the stripped excerpt text
                excerptText
                    .replace("\r\n", " ")
                    .replace("\n", " ")
                    .replace("\t", " ")
            }
        }

        const val CONTENT_QUALITY_HIGH = "high"

        /**
         * A single shared instance. Items are the same when their ids match; contents are the same
         * only under `equals`, which also compares the hash value and the held ad.
         */
        val diffUtilItemCallback: DiffUtil.ItemCallback<FeedItem> by lazy {
            object : DiffUtil.ItemCallback<FeedItem>() {
                override fun areContentsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
                    return oldItem == newItem
                }

                override fun areItemsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean {
                    return oldItem.id == newItem.id
                }
            }
        }
    }

    /** The item's caption: its text. */
    val caption: String?
        get() = text

    /** The DFP ad unit a "dfp_redirect" ad item is requested from. */
    var dfp_unit_id: String? = null

    /** The MRAID script of an MRAID ad item. */
    var script: String? = null

    /** The call-to-action text of a native ad. */
    @Transient
    var callToActionText: String? = null

    /** Hides the item's overflow caret (native ads). */
    @Transient
    var hideCaretIcon: Boolean = false

    /** The CDN key of a VAST ad's video, sent with the preroll ad tag. */
    var vastCDNKey: String? = null

    /** The video of a video ad item, with its metrics. */
    var videoInfo: Ad.VideoInfo? = null

    /** Whether the user bookmarked the item's post on its (third-party) service. */
    var isBookmarked: Boolean = false
    /** Whether the server allows a pre-roll ad before this video. */
    var adPreRollOk: Boolean = false
}
