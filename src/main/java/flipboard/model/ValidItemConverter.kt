/*
 * Turns raw FeedItem records into typed Item2 feed models, dropping any record that lacks a field
 * its target type needs. The public entry point, toValidItem, calls toValidItemIgnoringAds, which
 * switches on the type string. Most branches first build a shared ItemCore with getValidCore, then
 * chain null-checked fields into the matching item class. Nested records, such as group members,
 * activity subjects, inline videos and a referred status, go back through the same conversion. The
 * result is wrapped in a NativeAdItem when the record carries a flintAd. The author, postItemCore,
 * displaySize and style properties gather nested values that several branches share.
 */
package flipboard.model

import flipboard.service.FlipboardManager
import app.feed.item.AlbumItem
import app.feed.item.ArticleItem
import app.feed.item.AudioItem
import app.feed.item.Author2
import app.feed.item.FavoritesAndOptOuts
import app.feed.item.ImageItem
import app.feed.item.ItemCore
import app.feed.item.BaseItem
import app.feed.item.ItemId
import app.feed.item.Item2
import app.feed.item.ItemRef
import app.feed.item.MediaItem
import app.feed.item.NativeAdItem
import app.feed.item.PostItem
import app.feed.item.PostItemCore
import app.feed.item.SectionCoverItem
import app.feed.item.SectionItem
import app.feed.item.SimplePostItem
import app.feed.item.StatusItem
import app.feed.item.UnknownItem
import app.feed.item.VideoItem
import crash.reportThrowable

/**
 * getValidCore uses this value whenever the record's contentQuality is null.
 */
const val CONTENT_QUALITY_DEFAULT: String = "default"

/**
 * Always yields an Author2, even when every source field is null; only the section link and the
 * image go through their validators, which may turn them into null.
 */
val FeedItem.author: Author2
    get() = Author2(authorDisplayName, authorSectionLink?.toValidSectionLink(), authorImage?.toValidImage(), authorUsername)

val FeedItem.postItemCore: PostItemCore<FeedItem>?
    get() {
        // The single inlineImage comes first, followed by the images of inline items that are
        // images. For example, an inlineImage plus inline items [image, video] gives a list of two
        // before validation.
        val inlineImages: List<Image> = listOfNotNull(inlineImage) + (inlineItems
                ?.filter { it.isImage() }
                ?.mapNotNull { it.image }
                ?: emptyList())

        // A null or blank title makes the whole core null, and both post branches then drop the
        // item. The contents list is null when inlineItems is null, and empty when there are
        // inline items but no convertible video among them.
        return title?.takeUnless { it.isBlank() }?.let {
            PostItemCore(
                title = it,
                subtitle = strippedExcerptText,
                summary = plainText,
                images = inlineImages.mapNotNull { it.toValidImage() },
                contents = inlineItems
                        ?.filter { it.isVideo }
                        ?.mapNotNull { it.toValidItem() }
                        ?.filterIsInstance<MediaItem<FeedItem>>()
            )
        }
    }

/**
 * A null id gives null here, which drops every branch built on it. The id also serves as the
 * label. prefetched looks only at the first referring item, and only when that item is a status,
 * converted with the same cache flag. A dateCreated of zero or less becomes null.
 */
fun FeedItem.getValidCore(isFromCache: Boolean): ItemCore<FeedItem>? = id?.let {
    ItemCore(
        id = it,
        indexInPage = positionInFeed,
        diffableObject = this,
        prefetched = referredByItems
                ?.getOrNull(0)
                ?.takeIf { it.isStatus }
                ?.toStatusItem(isFromCache),
        isFromCache = isFromCache,
        service = service,
        dateCreated = dateCreated.takeIf { it > 0 },
        contentQuality = contentQuality ?: CONTENT_QUALITY_DEFAULT,
        size = displaySize?.toValidItemSize(),
        sourceDomain = sourceDomain,
        displayFeedLink = moreStoriesSectionLink?.toValidSectionLink(),
        paywall = paywall,
        label = it
    )
}

/**
 * A null at any step of the customizer chain gives null, so getValidCore then leaves size unset.
 */
val FeedItem.displaySize: CustomizationsRenderHints.Size?
    get() = customizer?.customizations?.itemRenderHints?.size

val FeedItem.style: String?
    get() = customizer?.customizations?.itemRenderHints?.style

/**
 * Convert the FeedItem into a ValidItem, wrapping it as a native ad when it carries a Flint ad
 */
fun FeedItem.toValidItem(isFromCache: Boolean = false): Item2<FeedItem>? {
    // flintAd is copied into a local so that the null check and its use below see the same value
    // and the smart cast applies.
    val flintAd = flintAd
    return toValidItemIgnoringAds(isFromCache)?.let {
        // Only BaseItem results are wrapped. Any other result is returned unchanged even when an
        // ad is present. Null clickTrackingUrls become an empty list.
        if (flintAd != null && it is BaseItem<*>) {
            NativeAdItem(it as BaseItem<FeedItem>, flintAd, clickValue, clickTrackingUrls ?: listOf())
        } else {
            it
        }
    }
}

/**
 * Each branch returns null when a required field is missing, so the caller receives nothing for
 * that record rather than a partial item.
 */
private fun FeedItem.toValidItemIgnoringAds(isFromCache: Boolean = false): Item2<FeedItem>? { return when (type) {
    "activity" -> {
        // An activity needs a core and a subject that converts. The subject goes through the
        // public toValidItem, so it may itself come back wrapped as a NativeAdItem.
        getValidCore(isFromCache)?.let { vc ->
            author.let { a ->
                refersTo?.toValidItem()?.let {
                    FavoritesAndOptOuts(
                            core = vc,
                            author = a,
                            subject = it
                    )
                }
            }
        }
    }
    "album" -> {
        // An album needs a non-blank stripped title, at least one valid image among its image-type
        // items, a sourceURL and a webUrl. The description uses a plain let, so a missing or blank
        // description is passed on as null instead of dropping the album.
        getValidCore(isFromCache)?.let { vc ->
            author.let { a ->
                strippedTitle?.nullIfBlank()?.let { at ->
                    description?.nullIfBlank().let { ad ->
                        items
                            ?.filter { it.isImage() }
                            ?.mapNotNull { it.image?.toValidImage() }
                            ?.nullIfEmpty()
                            ?.let { ir ->
                                sourceURL?.let { sue ->
                                    webUrl?.let { wu ->
                                        AlbumItem(
                                                core = vc,
                                                author = a,
                                                albumTitle = at,
                                                description = ad,
                                                images = ir,
                                                sourceURL = sue,
                                                webUrl = wu
                                        )
                                    }
                                }
                            }
                    }
                }
            }
        }
    }
    "audio" -> {
        // Falls back to the first inline item when this item has no audio URL
        (takeIf { !it.audioURL.isNullOrBlank() }
                ?: inlineItems?.firstOrNull()?.takeUnless { it.audioURL.isNullOrBlank() }
                ?: return null).let { ai ->
            getValidCore(isFromCache)?.let { vc ->
                author.let { a ->
                    ai.audioURL?.let { au ->
                        AudioItem(
                                core = vc,
                                author = a,
                                audioURL = au,
                                audioTitle = ai.strippedTitle?.nullIfBlank(),
                                audioArtist = ai.artist?.nullIfBlank(),
                                postedBy = postedBy?.nullIfBlank(),
                                description = description?.nullIfBlank(),
                                albumArtImage = albumArtImage?.toValidImage()
                        )
                    }
                }
            }
        }
    }
    "group" -> {
        // A customizer title replaces the record's own title when present. Children are always
        // converted with isFromCache set to true, whatever this call received. The group is
        // dropped when none of its children converts.
        getValidCore(isFromCache)?.let { vc ->
            val title = customizer?.customizations?.title ?: title
            items
                ?.mapNotNull { it.toValidItem(true) }
                ?.nullIfEmpty()
                ?.let { sl ->

                    ItemRef(
                            core = vc,
                            title = title,
                            storyItems = sl,
                            detailSectionLink = detailSectionLink?.toValidSectionLink(),
                            numbered = customizer?.customizations?.itemRenderHints?.numbered ?: false,
                            description = customizer?.customizations?.text ?: description,
                            style = style,
                            layoutStyle = customizer?.customizations?.franchise?.preferredLayoutStyle,
                            groupType = groupType
                    )
                }
        }
    }
    "image" -> {
        // The image text falls back in order: title, the primary item's plain text, the stripped
        // excerpt, then the first url.
        getValidCore(isFromCache)?.let { vc ->
            sourceURL?.let { sue ->
                webUrl?.let { wu ->
                    availableImage?.toValidImage()?.let { im ->
                        ImageItem(
                            core = vc,
                            sourceURL = sue,
                            webUrl = wu,
                            image = im,
                            text = title
                                    ?: primaryItem.plainText
                                    ?: strippedExcerptText
                                    ?: urls?.firstOrNull(),
                            author = author,
                            adMetrics = adMetricValues?.toValidAdMetrics()
                        )
                    }
                }
            }
        }
    }
    /* Left out until flipboard.service.UserSession (FlipboardManager.currentUser.getSection) compiles; restore then.
    "feed" -> {
        getValidCore(isFromCache)?.let { vc ->
            val sue = sourceURL ?: "https://home.example"
            val wu = webUrl ?: "https://home.example"
            title?.let { t ->
                remoteid?.let {
                    // The item is dropped when the current user cannot produce a section for this
                    // remoteid.
                    FlipboardManager.getInstance().currentUser.getSection(it, feedType, title, service, imageUrl, false)?.let { fs ->
                        fs.toValidSectionLink()?.let { vsl ->
                            SectionItem(
                                    core = vc,
                                    sourceURL = sue,
                                    webUrl = wu,
                                    title = t,
                                    sectionLink = vsl,
                                    feedType = feedType,
                                    sectionImage = image?.toValidImage(),
                                    author = author,
                                    isStoryboard = isStoryboardSection(),
                                    followerCount = section?.followers ?: followers
                            )
                        }
                    }
                }
            }
        }
    }
    */
    "post" -> {
        // A post needs a core, a sourceURL, a webUrl and a postItemCore. When similarItems is null
        // or empty it becomes a PostItem; otherwise it becomes a SimplePostItem.
        getValidCore(isFromCache)?.let { vc ->
            sourceURL?.let { sue ->
                webUrl?.let { wu ->
                    author.let { a ->
                        if (similarItems.isNullOrEmpty()) {
                            // A null or blank title makes postItemCore null, which drops the post
                            // here.
                            postItemCore?.let { pi ->
                                PostItem(
                                        core = vc,
                                        sourceUrl = sue,
                                        openUrl = wu,
                                        author = a,
                                        postItemCore = pi
                                )
                            }
                        } else {
                            postItemCore?.let { pi ->
                                SimplePostItem(
                                        core = vc,
                                        author = a,
                                        postItemCore = pi,
                                        sourceUrl = sue,
                                        openUrl = wu
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    "status" -> toStatusItem(isFromCache)
    "section" -> {
        // Unlike most branches, missing URLs do not drop a section item; fixed defaults fill them
        // instead. The title and a detailSectionLink that validates are still required.
        getValidCore(isFromCache)?.let { vc ->
            val sue = sourceURL ?: "https://home.example"
            val wu = webUrl ?: "https://home.example"
            title?.let { t ->
                detailSectionLink?.let { dsl ->
                    dsl.toValidSectionLink()?.let { vsl ->
                        SectionItem(
                            core = vc,
                            sourceUrl = sue,
                            openUrl = wu,
                            title = t,
                            sectionLink = vsl,
                            imageAttribution = imageAttribution?.nullIfBlank(),
                            image = section?.tileImage?.toValidImage(),
                            author = author,
                            isFeatured = isStoryboardSection(),
                            position = positionInFeed
                        )
                    }
                }
            }
        }
    }
    "sectionCover" -> {
        // A section cover needs the nested section's remoteid and a title. The image and
        // description are optional.
        getValidCore(isFromCache)?.let { vc ->
            section?.remoteid?.let { sId ->
                title?.let { t ->
                    SectionCoverItem(
                        core = vc,
                        sectionId = sId,
                        title = t,
                        image = section?.tileImage?.toValidImage(),
                        imageAttribution = imageAttribution?.nullIfBlank(),
                        description = description,
                        author = author
                    )
                }
            }
        }
    }
    "video" -> toVideoItem(isFromCache)
    else -> {
        // The unknown type is reported only when a core and both URLs exist, because the report
        // sits inside those checks. The record is then still returned as an UnknownItem rather
        // than dropped.
        getValidCore(isFromCache)?.let { vc ->
            sourceURL?.let { sue ->
                webUrl?.let { wu ->
                    val message = "Trying to convert unknown item type: $type"
                    // Reporting does not throw here. It only records the exception, and conversion
                    // carries on.
                    reportThrowable(IllegalArgumentException(message))
                    UnknownItem(
                            core = vc,
                            sourceUrl = sue,
                            openUrl = wu
                    )
                }
            }
        }
    }
} }

/**
 * Maps each hint size one-to-one onto the item size. The when must cover every
 * CustomizationsRenderHints.Size value for this expression to compile.
 */
private fun CustomizationsRenderHints.Size.toValidItemSize(): Item2.Size = when (this) {
    CustomizationsRenderHints.Size.Small -> Item2.Size.Small
    CustomizationsRenderHints.Size.Medium -> Item2.Size.Medium
    CustomizationsRenderHints.Size.Large -> Item2.Size.Large
}

/**
 * Records whose sourceDomain is exactly "youtube.com" become an ArticleItem rather than a
 * VideoItem; any other domain takes the VideoItem path. The YouTube path needs a core, a title and
 * a sourceURL, and the elvis return exits toVideoItem with null when sourceURL is missing.
 */
fun FeedItem.toVideoItem(isFromCache: Boolean): MediaItem<FeedItem>? = if (sourceDomain == "youtube.com") {
    getValidCore(isFromCache)?.let { vc ->
        title?.let { t ->
            val s = sourceURL
                ?: return null
            // When the service is "youtube", the author comes from the primary item instead of
            // this record.
            ArticleItem(
                core = vc,
                title = t,
                description = description,
                posterImage = posterImage?.toValidImage(),
                author = if (service == "youtube") primaryItem.author else author,
                originalURL = s
            )
        }
    }
} else {
    // The VideoItem path needs a core, a sourceURL, a webUrl and a title. videoUrl falls back from
    // h264URL to videoSiteURL to sourceURL, and a non-positive duration becomes null.
    getValidCore(isFromCache)?.let { vc ->
        sourceURL?.let { sue ->
            webUrl?.let { wu ->
                title?.let { t ->
                    VideoItem(
                            core = vc,
                            sourceUrl = sue,
                            openUrl = wu,
                            title = t,
                            subtitle = description,
                            image = posterImage?.toValidImage(),
                            author = author,
                            publishedAt = duration.takeIf { it > 0 },
                            embedCode = null,
                            videoUrl = h264URL ?: videoSiteURL ?: sourceURL ?: return null,
                            duration = duration.takeIf { it > 0 },
                            mimeType = mimeType
                    )
                }
            }
        }
    }
}

/**
 * A status needs only a core and non-blank text. statusId takes sourceURL, which may be null.
 * Section links that fail validation are dropped, and null sectionLinks become an empty list.
 * sourceName takes the render-hint style.
 */
fun FeedItem.toStatusItem(isFromCache: Boolean): StatusItem<FeedItem>? {
    return getValidCore(isFromCache)?.let { vc ->
        val sue = sourceURL
        text?.takeUnless { it.isBlank() }?.let { t ->
            val s = sectionLinks?.mapNotNull { it.toValidSectionLink() } ?: emptyList()
            StatusItem(
                core = vc,
                statusId = sue,
                text = t,
                sectionLinks = s,
                author = author,
                sourceName = style
            )
        }
    }
}
