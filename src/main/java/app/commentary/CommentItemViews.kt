/*
 * Renders comment UI in Compose: a pluralised comment count, a single comment row, and a banner
 * shown while replying to someone. Data flows one way, from the Commentary model and plain
 * parameters into layout. User actions go back out through the callbacks passed in. The only state
 * held here is the mention tracker that CommentaryItem remembers per commentary, and the
 * close-button lambda that ReplyContextBanner remembers per onDismiss.
 */
package app.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.feed.item.MentionTarget
import app.feed.item.MentionTracker.Companion.fromCommentary
import app.mentions.TextWithMentions
import app.resources.R
import app.ui.avatar.UserAvatarWithBadge
import app.ui.button.FLIconButtonPainter
import app.ui.textview.ExpandableText
import app.ui.textview.TagTextStyles
import app.util.DurationUtil
import com.flipboard.data.models.Commentary

@Composable
fun CommentCount(count: Int) {
    // The singular string is chosen only when count is exactly 1; 0, negatives and anything above
    // 1 use the plural resource. For example, 0 formats item_count_plural with 0.
    ItemCountsText(
        stringResource(
            if (count == 1) R.string.item_count_singular else R.string.item_count_plural,
            count,
        )
    )
}

/**
 * Lays out an optional reply line, then a header row (avatar, name and time, reply and overflow
 * buttons), then the mention-aware body. The callbacks are only passed on to child views, so the
 * caller decides what reply, author tap and mention tap actually do.
 */
@Composable
fun CommentaryItem(
    commentary: Commentary,
    badge: String?,
    showReplyButton: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: () -> Unit,
    onClickAuthor: () -> Unit,
    onMentionSelected: (MentionTarget) -> Unit,
) {
            // height(IntrinsicSize.Min) lets the reply line fill the
            // height of the comment body next to it.
            Row(
                modifier = Modifier
                    .height(IntrinsicSize.Min)
                    .fillMaxWidth()
                    .background(colorResource(R.color.comment_background))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Only replies get the 2dp line and the 16dp gap, so a reply's content sits 18dp
                // further right than a top-level comment.
                if (commentary.isReply) {
                    Spacer(
                        modifier = Modifier
                            .fillMaxHeight()
                            .width(2.dp)
                            .background(colorResource(R.color.reply_line))
                    )
                    Spacer(modifier = Modifier.width(16.dp))
                }

                Column(modifier = Modifier.padding(vertical = 4.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null author name becomes an empty string here and in the name text
                        // below, so neither view receives null. The avatar and the name text share
                        // onClickAuthor, so both open the same author action.
                        UserAvatarWithBadge(
                            size = 32.dp,
                            userDisplayName = commentary.authorName ?: "",
                            imageUrl = commentary.authorImage?.url,
                            name = badge,
                            backgroundColor = colorResource(R.color.avatar_border),
                            border = 0.75f.dp,
                            onClick = onClickAuthor
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // weight(1f) gives this column whatever width the avatar and buttons
                        // leave. A long name is then cut to one ellipsised line and does not push
                        // the buttons off the row.
                        Column(
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(
                                commentary.authorName ?: "",
                                modifier = Modifier.clickable(onClick = onClickAuthor),
                                color = colorResource(R.color.primary_text),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = TagTextStyles.Heading.small
                            )
                            // A null timestamp shows an empty string instead of a formatted
                            // duration.
                            Text(
                                commentary.timestamp?.let {
                                    // let is inline, so reading LocalContext.current inside its
                                    // lambda still counts as being inside the composable.
                                    DurationUtil.format(it, LocalContext.current, false)
                                } ?: "",
                                color = colorResource(R.color.secondary_text),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = TagTextStyles.Body.caption
                            )
                        }
                        Spacer(modifier = Modifier.width(8.dp))

                        // The button and its trailing spacer are added or left out together, so
                        // the overflow button keeps the same 8dp gap from whatever sits before it.
                        if (showReplyButton) {
                            ReplyButton(
                                modifier = Modifier.size(32.dp),
                                tint = colorResource(R.color.icon_tint),
                                onSelect = onReplySelect
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                        }

                        // Unlike the reply button, the overflow button is shown for every comment,
                        // whatever options list it is given.
                        MoreActionsOverflowButton(
                            modifier = Modifier.size(32.dp),
                            tint = colorResource(R.color.icon_tint),
                            commentary = commentary,
                            overflowOptions = overflowOptions
                        )
                    }

                    // remember is keyed on commentary, so the tracker is built on first composition
                    // and rebuilt whenever a later recomposition passes a different
                    // commentary.
                    val mentionTracker = remember(commentary) { commentary.fromCommentary() }
                    TextWithMentions(
                        modifier = Modifier.padding(top = 8.dp),
                        mentionsString = mentionTracker,
                        onMentionSelected = onMentionSelected,
                    )
                }
            }
}

/**
 * Builds a header row with an optional close button and a "replying to" label, then the quoted
 * reply text if there is any. Leaving out onDismiss or replyText removes the matching part, so the
 * banner can be just a single label line.
 */
@Composable
fun ReplyContextBanner(
    replyingToName: String,
    replyText: String? = null,
    onDismiss: (() -> Unit)? = null
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.reply_banner_background)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Without a dismiss handler, the 12dp spacer keeps the label off the edge, because the
            // label's own start padding is 0. This 12dp matches the start padding of the quoted
            // text below.
            if (onDismiss != null) {
                // Keyed on onDismiss, so the same click lambda is reused across recompositions
                // until a different handler is passed in.
                FLIconButtonPainter(
                    painter = painterResource(R.drawable.ic_close),
                    onClick = remember(onDismiss) { { onDismiss() } },
                    padding = 36.dp,
                    iconSize = 20.dp,
                    tint = colorResource(R.color.dismiss_icon)
                )
            }
            else {
                Spacer(modifier = Modifier.width(12.dp))
            }
            val replyLabel = stringResource(R.string.replying_to, replyingToName)
            Text(
                replyLabel,
                modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 8.dp, bottom = 4.dp),
                color = colorResource(R.color.primary_text),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TagTextStyles.Body.label
            )
        }
        // A null replyText shows no quote at all. Otherwise ExpandableText starts clipped to 2
        // lines.
        if (replyText != null) {
            ExpandableText(
                replyText,
                modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 8.dp),
                style = TagTextStyles.Body.caption,
                color = colorResource(R.color.primary_text),
                maxLines = 2
            )
        }
    }
}
