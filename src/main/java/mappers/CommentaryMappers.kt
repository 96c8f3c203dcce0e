package mappers

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.networking.flap.response.Image
import com.flipboard.networking.flap.response.Item
import com.flipboard.networking.flap.response.SectionLink

/** A comment, like or flip as the social endpoints send it, as the app's [Commentary]. */
fun Item.toCommentary(): Commentary =
    Commentary(
        id = id.orEmpty(),
        parentId = parentId,
        type = type,
        text = text,
        service = service,
        authorId = userid,
        authorUsername = authorUsername,
        authorDisplayName = authorDisplayName,
        authorImage = authorImage?.toValidImage(),
        dateCreated = dateCreated,
        canDelete = canDelete,
        isHidden = isHidden,
        sectionLinks = sectionLinks?.map { it.toValidSectionLink() },
    )

/** The link's "type" (e.g. "feature") is its link type; referringTextLoc marks a mention's range. */
fun SectionLink.toValidSectionLink(): ValidSectionLink =
    ValidSectionLink(
        remoteid = remoteId,
        title = title,
        service = service,
        sectionFeedType = feedType,
        description = description,
        isPrivate = isPrivate,
        username = username,
        userID = userId,
        imageUrl = imageURL,
        linkType = type,
        range = referringTextLoc,
        image = image?.toValidImage(),
    )

/** Null when the image carries no URL at all. */
fun Image.toValidImage(): ValidImage? {
    val url = listOf(originalURL, xlargeURL, largeURL, mediumURL, smallURL).firstOrNull { !it.isNullOrEmpty() }
        ?: return null
    return ValidImage(
        url = url,
        smallUrl = smallURL,
        mediumUrl = mediumURL,
        largeUrl = largeURL,
        xlargeUrl = xlargeURL,
        width = originalWidth,
        height = originalHeight,
        animated = originalHints?.split(',')?.none { it.trim().equals("still", ignoreCase = true) } ?: false,
        attribution = attribution,
    )
}
