package flipboard.model

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

// Conversions of the server models (Image, FeedSectionLink, AdMetricValues) to the checked
// models the item wrappers carry; they follow mappers.toValidImage / toValidSectionLink.

/** Null when the image carries no URL at all. */
fun Image.toValidImage(): ValidImage? {
    val url = listOf(originalURL, xlargeURL, largeURL, mediumURL, smallURL, imageURL).firstOrNull { !it.isNullOrEmpty() }
        ?: return null
    return ValidImage(
        url = url,
        smallUrl = smallURL,
        mediumUrl = mediumURL,
        largeUrl = largeURL,
        xlargeUrl = xlargeURL,
        width = original_width,
        height = original_height,
        colors = dominantColors,
        focalPoint = getFocus(),
        animated = original_hints?.split(',')?.none { it.trim().equals("still", ignoreCase = true) } ?: false,
        attribution = attribution,
    )
}

/**
 * Null when the link has no remote id (nothing to open). Its "type" (magazine, author, topic...)
 * is the section type; linkType "feature" marks a featured-content link; referringTextLoc marks a
 * mention's range.
 */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    val remoteid = remoteid?.takeIf { it.isNotEmpty() } ?: return null
    return ValidSectionLink(
        remoteid = remoteid,
        title = title,
        service = service,
        sectionType = type,
        sectionFeedType = feedType,
        description = description,
        isPrivate = _private,
        username = username ?: authorUsername,
        userID = userID,
        imageUrl = getImage(),
        linkType = linkType,
        range = referringTextLoc?.toList(),
        image = image?.toValidImage(),
    )
}

/** The tracking URLs an ad item reports its events to. */
data class ValidAdMetrics(
    val viewed: String? = null,
    val display: String? = null,
    val collapse: String? = null,
    val tapToExpand: String? = null,
    val unfollow: String? = null,
    val flip: String? = null,
    val like: String? = null,
    val share: String? = null,
    val loops: String? = null,
    val playbackDuration: String? = null,
    val pause: String? = null,
    val rewind: String? = null,
)

fun AdMetricValues.toValidAdMetrics(): ValidAdMetrics =
    ValidAdMetrics(
        viewed = viewed,
        display = display,
        collapse = collapse,
        tapToExpand = tap_to_expand,
        unfollow = unfollow,
        flip = flip,
        like = like,
        share = share,
        loops = loops,
        playbackDuration = playback_duration,
        pause = pause,
        rewind = rewind,
    )

/** This string, or null when it is blank. */
internal fun String.nullIfBlank(): String? = takeUnless { it.isBlank() }

/** This list, or null when it is empty. */
internal fun <T> List<T>.nullIfEmpty(): List<T>? = takeUnless { it.isEmpty() }
