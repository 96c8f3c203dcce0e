/*
 * Draws the Compose headers shown above commentary: a context item card with an optional
 * thumbnail, title and subtitle; a status block whose text carries mentions; and a flip
 * attribution block with caption, author avatar, clickable author and magazine names, relative
 * date, and reply and overflow buttons. The two context headers skip any element whose field is
 * null, so the block shrinks instead of showing empty text. In the attribution block,
 * buildAttributionText produces an AnnotatedString whose "link" annotations the ClickableText tap
 * handler maps back to onClickAuthor or onClickMagazine. The contextItemIsStatus and isContextItem
 * flags together pick the background, text, link and date colors.
 */
package app.commentary

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.feed.item.MentionTarget
import app.feed.item.MentionTracker.Companion.fromText
import app.mentions.TextWithMentions
import app.ui.avatar.UserAvatarWithBadge
import app.ui.tag.R
import app.ui.textview.TagTextStyles
import app.util.DurationUtil
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun ContextItemHeader(
    contextItem: ContextItem,
) {
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(colorResource(R.color.context_item_header_background))
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth()
        ) {
            // The 8dp spacer sits inside the let, so without an avatar URL the text column starts
            // flush at the padding edge.
            contextItem.avatarUrl?.let {
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(it)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(8.dp))
            }
            Column(
                verticalArrangement = Arrangement.Center
            ) {
                // The 4dp gap below the title is drawn only when a title exists, so a lone
                // subtitle is not pushed down.
                contextItem.title?.let {
                    Text(
                        text = it,
                        color = colorResource(R.color.primary_text),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TagTextStyles.Title.small,
                    )
                    Spacer(Modifier.height(4.dp))
                }
                contextItem.subtitle?.let {
                    Text(
                        text = it,
                        color = colorResource(R.color.tertiary_text),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TagTextStyles.Body.regular,
                    )
                }
            }
        }
    }
}

@Composable
fun ContextStatusHeader(
    contextItem: ContextItem,
    mentionsEnabled: Boolean,
    onMentionSelected: (MentionTarget) -> Unit,
) {
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(colorResource(R.color.context_status_background))
            .padding(16.dp)
    ) {
        // Mentions are always rendered as mention text; the callback forwards a tap only when
        // mentionsEnabled is true, and otherwise ignores it.
        contextItem.text?.let { text ->
            TextWithMentions(
                mentionsString = text.fromText(contextItem.mentions),
                onMentionSelected = { if (mentionsEnabled) onMentionSelected(it) },
                textStyle = TagTextStyles.Title.medium,
                color = colorResource(R.color.primary_text),
                maxLines = 5,
            )
        }
        // Both the subtitle and its 8dp spacer require a non-null subtitle and hideSubtitle false,
        // so hiding removes the gap too.
        if (contextItem.subtitle != null && !contextItem.hideSubtitle) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = contextItem.subtitle,
                color = colorResource(R.color.caption_text),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TagTextStyles.Body.regular,
            )
        }
    }
}

@Composable
fun FlipAttributionWithCaption(
    flipAttribution: FlipAttribution,
    captionText: String?,
    isFlipOverlay: Boolean,
    showReplyAction: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: () -> Unit,
    onClickAuthor: () -> Unit,
    onClickMagazine: () -> Unit,
    onMentionSelected: (MentionTarget) -> Unit,
) {
    // Background choice: status and context item gives context_status_background, status alone
    // gives accent_background, and anything else, including a context item that is not a status,
    // gives neutral_background.
    val token = when {
        flipAttribution.contextItemIsStatus && flipAttribution.isContextItem -> R.color.context_status_background
        flipAttribution.contextItemIsStatus -> R.color.accent_background
        else -> R.color.neutral_background
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(token))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // This color is shared by the caption, the attribution text style and both action buttons,
        // so they all switch together with contextItemIsStatus.
        val textColor = if (flipAttribution.contextItemIsStatus) {
            colorResource(R.color.primary_text)
        } else {
            colorResource(R.color.secondary_text)
        }
        // The caption comes from flipAttribution.captionText, resolved against sectionLinks, and
        // is omitted for context items; taps on its mentions are forwarded only when isFlipOverlay
        // is true.
        if (flipAttribution.captionText != null && !flipAttribution.isContextItem) {
            TextWithMentions(
                mentionsString = flipAttribution.captionText.fromText(flipAttribution.sectionLinks),
                onMentionSelected = { if (isFlipOverlay) onMentionSelected(it) },
                textStyle = TagTextStyles.Body.regular,
                color = textColor,
                maxLines = 5,
            )
            Spacer(Modifier.height(12.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null author display name is passed as an empty string via orEmpty; the captionText
            // parameter is what reaches the avatar's name argument.
            UserAvatarWithBadge(
                size = 40.dp,
                userDisplayName = flipAttribution.authorDisplayName.orEmpty(),
                imageUrl = flipAttribution.authorAvatarUrl,
                name = captionText,
                backgroundColor = colorResource(R.color.author_name_text),
                onClick = onClickAuthor,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives this column all the width left over, which keeps the reply and
            // overflow buttons pinned to the end of the row.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                val context = LocalContext.current
                val linkColor = if (flipAttribution.contextItemIsStatus) {
                    colorResource(R.color.caption_text)
                } else {
                    colorResource(R.color.link_text)
                }

                // Rebuilt on each recomposition; a null result means there is no author name, and
                // then no attribution text is drawn at all.
                val attributionText = buildAttributionText(
                    flipAttribution = flipAttribution,
                    context = context,
                    linkColor = linkColor
                )

                if (attributionText != null) {
                    // The handler is remembered against the text and both callbacks, so it is
                    // recreated whenever any of them changes. It reads the first "link" annotation
                    // covering the tapped offset; a tap outside every annotated range matches
                    // nothing and does nothing.
                    ClickableText(
                        text = attributionText,
                        style = TagTextStyles.Caption.regular
                            .copy(color = textColor),
                        onClick = remember(attributionText, onClickAuthor, onClickMagazine) {
                            { offset: Int ->
                                attributionText.getStringAnnotations("link", offset, offset)
                                    .firstOrNull()
                                    ?.let { annotation ->
                                        when (annotation.item) {
                                            "author" -> onClickAuthor()
                                            "magazine" -> onClickMagazine()
                                        }
                                    }
                            }
                        },
                    )
                }

                // With no creation date, dateText stays null and the date line is skipped.
                val dateText = flipAttribution.dateCreated?.let {
                    DurationUtil.format(it, context, false)
                }
                if (dateText != null) {
                    Text(
                        text = dateText,
                        color = colorResource(
                            if (flipAttribution.contextItemIsStatus) {
                                // Date color: a status that is also a context item uses
                                // context_caption_text, any other status uses caption_text, and
                                // non-status items use link_text.
                                if (flipAttribution.isContextItem) R.color.context_caption_text else R.color.caption_text
                            } else {
                                R.color.link_text
                            }
                        ),
                        style = TagTextStyles.Body.small,
                    )
                }
            }
            // Both 8dp spacers are always drawn, so when the reply button is hidden the overflow
            // button sits 16dp from the text column.
            Spacer(Modifier.width(8.dp))
            if (showReplyAction) {
                ReplyButton(Modifier.size(32.dp), textColor, onReplySelect)
            }
            Spacer(Modifier.width(8.dp))
            // The overflow button is always shown, whatever showReplyAction says.
            MoreActionsOverflowButton(Modifier.size(32.dp), textColor, null, overflowOptions)
        }
    }
}

// Marks the author and magazine names as clickable "link" ranges; the text between them takes linkColor.
private fun buildAttributionText(
    flipAttribution: FlipAttribution,
    context: Context,
    linkColor: Color,
): AnnotatedString? {
    val magazineTitle = flipAttribution.targetMagazineTitle
    // The combined form requires both a non-blank magazine title and a non-blank author name;
    // otherwise it falls back to the author-only branch below.
    if (!magazineTitle.isNullOrBlank() && !flipAttribution.authorDisplayName.isNullOrBlank()) {
        val attributionTextString = context.getString(
            R.string.attribution_author_and_magazine,
            flipAttribution.authorDisplayName,
            magazineTitle,
        )
        return buildAnnotatedString {
            append(attributionTextString)

            // The author range is fixed at index 0, so it lines up with the name only when the
            // formatted string begins with it. For example, with "Ann flipped into Cats", the
            // author range is 0 to 3.
            addStringAnnotation(
                tag = "link",
                annotation = "author",
                start = 0,
                end = flipAttribution.authorDisplayName.length,
            )

            // The styled span runs from just after the first occurrence of the author name to the
            // last occurrence of the magazine title. In "Ann flipped into Cats", that is 0+3=3 up
            // to 17, so " flipped into " takes linkColor.
            addStyle(
                style = SpanStyle(color = linkColor),
                start = attributionTextString.indexOf(flipAttribution.authorDisplayName) +
                    flipAttribution.authorDisplayName.length,
                end = attributionTextString.lastIndexOf(magazineTitle),
            )

            // lastIndexOf anchors the magazine range at the final occurrence, so the title also
            // matching earlier text does not shift it; in the example the range is 17 to 21, the
            // end of the string.
            addStringAnnotation(
                tag = "link",
                annotation = "magazine",
                start = attributionTextString.lastIndexOf(magazineTitle),
                end = attributionTextString.length,
            )
        }
    } else if (!flipAttribution.authorDisplayName.isNullOrBlank()) {
        // Without a usable magazine title, the whole text is the author name, and all of it
        // carries the "author" link.
        return buildAnnotatedString {
            append(flipAttribution.authorDisplayName)

            addStringAnnotation(
                tag = "link",
                annotation = "author",
                start = 0,
                end = flipAttribution.authorDisplayName.length,
            )
        }
    }
    // A null or blank author name yields null even when a magazine title exists, so no attribution
    // text is shown.
    return null
}
