package flipboard.model

import json.BaseModel

/**
 * The fields of a feed item as the server sends them (the keys of an item in a section's stream,
 * of referredByItems, refersTo, items and inlineItems). FeedItem adds the client-side state and
 * the logic on top of these. Field names are the JSON keys.
 */
open class ItemFromServer : BaseModel() {
    // identity and kind
    var id: String? = null
    var type: String? = null
    var subtype: String? = null
    var service: String? = null
    var sectionID: String? = null
    var socialActivityId: String? = null
    var flipboardSocialId: String? = null
    var socialId: String? = null
    var hashCode: String? = null
    var remoteid: String? = null
    var feedType: String? = null
    var groupType: String? = null
    var contentQuality: String? = null
    var language: String? = null
    var partnerID: String? = null

    // text
    var title: String? = null
    var text: String? = null
    var excerptText: String? = null
    var description: String? = null
    var imageAttribution: String? = null
    var postedBy: String? = null
    var artist: String? = null
    var itemPrice: String? = null
    var verifiedType: String? = null
    var isRetweetText: Boolean = false

    // author
    var userid: String? = null
    var authorUsername: String? = null
    var authorDisplayName: String? = null
    var authorDescription: String? = null
    var authorImage: Image? = null

    // links
    var sourceURL: String? = null
    var sourceAMPURL: String? = null
    var sourceDomain: String? = null
    var hostDisplayName: String? = null
    var openURL: String? = null
    var webUrl: String? = null
    var urls: List<String>? = null
    var sectionLinks: List<FeedSectionLink>? = null
    var reason: Note? = null
    var reasonSimple: Note? = null
    var actionURL: String? = null
    var deeplinkUrl: String? = null

    // media
    var image: Image? = null
    var inlineImage: Image? = null
    var albumArtImage: Image? = null
    var posterImage: Image? = null
    var h264URL: String? = null
    var videoSiteURL: String? = null
    var audioURL: String? = null
    var mimeType: String? = null
    var duration: Long = 0
    var width: Int = 0
    var height: Int = 0
    var nsfw: Int = 0

    // time
    var dateCreated: Long = 0
    var hideTimelineDate: Boolean = false

    // nested items
    var items: List<FeedItem>? = null
    var inlineItems: List<FeedItem>? = null
    var referredByItems: List<FeedItem>? = null
    var similarItems: List<FeedItem>? = null
    var crossPosts: List<FeedItem>? = null
    /** How many items the whole album holds; items may carry only the first of them. */
    var totalCount: Int = 0
    var refersTo: FeedItem? = null
    var original: FeedItem? = null
    var originalFlip: FeedItem? = null
    var section: FeedSection? = null
    var followers: Int? = null

    // layout
    var groupRenderHints: FeedItemRenderHints? = null
    var customizer: FeedItemCustomizer? = null
    var pinned: Boolean = false
    var hideOnCover: Boolean = false
    var paywall: Boolean = false
    var preselected: Boolean = false
    var textColor: String? = null
    var backgroundColor: String? = null

    // notifications and profiles
    var notificationType: String? = null
    var grouped: Boolean = false
    var profileMetrics: List<Metric>? = null

    // social abilities
    var canLike: Boolean = false
    var canUnlike: Boolean = false
    var canShare: Boolean = false
    var canShareLink: Boolean = false
    var canReply: Boolean = false
    var canRead: Boolean = false
    var canFetchCommentary: Boolean = false
    var isRead: Boolean = false

    // ads
    /** The VAST document of a video ad (Java reads it as getVAST()). */
    @get:JvmName("getVAST")
    var vast: String? = null
    var cta_text: String? = null
    var size: DfpAdSize? = null
    var dfp_ad_sizes: List<DfpAdSize>? = null
    var clickValue: String? = null
    var clickTrackingUrls: List<String>? = null
    var impressionValue: String? = null
    var metricValues: AdMetricValues? = null
    var additionalUsage: Map<String, Any?>? = null

    /** The id of the post a third-party (Mastodon, Bluesky...) status replies to; null when it is no reply. */
    var inReplyToID: String? = null
}
