/*
 * Renders like-related commentary UI: a localized likes count, and a clickable row showing a
 * commenting author's avatar, display name and handle. The row works out its tap target once from
 * the commentary's section links and passes it to the caller's onLinkSelected callback, so the
 * caller decides how to navigate.
 */
package app.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.feed.item.findFirstEligible
import app.ui.avatar.UserAvatarWithBadge
import app.ui.textview.TagTextStyles
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import ui.core.CoreColors
import resources.TagResources

@Composable
fun LikesCountDisplay(likesCount: Int) {
    // Any count other than one, zero included, takes the plural resource: 0 and 2 pick
    // likesCountPlural, 1 picks likesCountSingular. The count is also passed as the format
    // argument.
    ItemCountsText(
        stringResource(
            if (likesCount != 1) TagResources.likesCountPlural else TagResources.likesCountSingular,
            likesCount,
        ),
    )
}

@Composable
fun LikesItem(
    commentary: Commentary,
    eligibleItemsContentType: String?,
    onLinkSelected: (ValidSectionLink) -> Unit,
) {
    // This is null when sectionLinks is null or findFirstEligible finds nothing, and the click
    // handler then does nothing instead of calling onLinkSelected.
    val linkToContent = commentary.sectionLinks?.findFirstEligible()

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier.clickable { linkToContent?.let(onLinkSelected) }
            .background(colorResource(CoreColors.itemBackground))
            .fillMaxWidth(),
    ) {
        UserAvatarWithBadge(
            size = 48.dp,
            userDisplayName = commentary.authorDisplayName ?: "",
            imageUrl = commentary.authorImage?.url,
            modifier = Modifier.padding(16.dp),
            name = eligibleItemsContentType,
            backgroundColor = colorResource(CoreColors.avatarBorder),
            border = 0.75.dp,
        )
        // Centring this column vertically overrides the Row's Top alignment for this child only,
        // so the name and handle sit centred beside the padded 48dp avatar.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp)
                .align(Alignment.CenterVertically),
        ) {
            Text(
                commentary.authorDisplayName ?: "",
                color = colorResource(CoreColors.primaryText),
                style = TagTextStyles.Primary.authorName,
            )
            Text(
                "@${commentary.authorUsername}",
                color = colorResource(CoreColors.secondaryText),
                style = TagTextStyles.Secondary.authorHandle,
            )
        }
    }
}
