/*
 * Compose views for the flips on an item: a localized flips count and a row per flip. Each row
 * shows the image and title of the link from findFirstFeatured plus an author label; tapping the
 * row opens that content link, while tapping the label opens the link from findFirstEligible, and
 * either tap does nothing when its link is missing.
 */
package app.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.feed.item.findFirstEligible
import app.feed.item.findFirstFeatured
import app.ui.R
import app.ui.textview.TagTextStyles
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

@Composable
fun FlipsCountDisplay(flipsCount: Int) {
    // Only a count of exactly 1 takes the singular string; 0 and every other count use the plural,
    // with the count passed as the format argument.
    ItemCountsText(
        stringResource(
            if (flipsCount == 1) R.string.flips_button_label_singular else R.string.flips_button_label_plural,
            flipsCount
        )
    )
}

@Composable
fun FlipsItem(
    commentary: Commentary,
    onLinkSelected: (ValidSectionLink) -> Unit
) {
    // Both links are null when the commentary has no sectionLinks.
    val magazineLink = commentary.sectionLinks?.findFirstEligible()
    val contentLink = commentary.sectionLinks?.findFirstFeatured()
    Row(
        Modifier
            .clickable { contentLink?.let { onLinkSelected(it) } }
            .background(colorResource(R.color.flips_item_background))
            .fillMaxWidth()
    ) {
        val imageUrl = contentLink?.image?.url
        // A 48dp spacer stands in when the content link or its image URL is missing.
        if (imageUrl == null) {
            Spacer(Modifier.size(48.dp))
        } else {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(imageUrl)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .padding(16.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .size(48.dp),
                contentScale = ContentScale.Crop
            )
        }
        Column(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 8.dp)
                .align(Alignment.CenterVertically)
        ) {
            Text(
                text = contentLink?.title ?: "",
                color = colorResource(R.color.flips_item_title),
                style = TagTextStyles.Title.primary
            )
            // This inner clickable handles taps on the label, so they reach the magazine link
            // instead of the row's content link.
            Box(
                modifier = Modifier
                    .clickable { magazineLink?.let { onLinkSelected(it) } }
                    .fillMaxWidth()
            ) {
                Text(
                    stringResource(R.string.flips_label, commentary.authorDisplayName ?: ""),
                    color = colorResource(R.color.flips_item_label),
                    style = TagTextStyles.Caption.secondary
                )
            }
        }
    }
}
