/*
 * Draws one row of a mention suggestion list: a 32dp avatar, then the display name in bold with
 * the @-prefixed username below it, both in the given color. Tapping anywhere in the box passes
 * this MentionTarget back through onMentionSelected.
 */
package app.mentions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.feed.item.MentionTarget
import app.ui.avatar.UserAvatar
import theme.AppColors

/**
 * color defaults to the theme's mention text color resource, resolved during composition, and
 * callers can override it for both text lines at once.
 */
@Composable
fun MentionItem(
    modifier: Modifier,
    mention: MentionTarget,
    onMentionSelected: (MentionTarget) -> Unit,
    color: Color = colorResource(AppColors.mentionItemText)
) {
    Box(
        modifier = modifier
            .clickable {
                onMentionSelected(mention)
            }, contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The avatar is centered vertically in the row and gets 12dp of padding on every side.
            UserAvatar(
                size = 32.dp,
                userDisplayName = mention.displayName,
                imageUrl = (mention.imageUrl),
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(12.dp)
            )
            // weight(1f) gives the text column all the width left after the avatar, so long names
            // stay inside the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .align(Alignment.CenterVertically),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = mention.displayName,
                    color = color,
                    fontWeight = FontWeight.Bold
                )
                // The username is shown with a leading @, so username abc renders as @abc.
                Text(
                    text = "@" + mention.username,
                    color = color,
                    fontWeight = FontWeight.Normal,
                )
            }
        }
    }
}
