/*
 * Shows a feed status post inside the classic View hierarchy by hosting Compose content. bind
 * stores the FeedItem in snapshot state, and that write makes Content recompose. Content turns the
 * item into a Commentary, picks one section link for it, and draws TopBar and, unless the NGL flag
 * is set, ActionBarSection below it. Every tap ends in one of two places: openSectionLink, which
 * starts a SectionLauncher, or performClick, which hands the tap to the view's own click listener.
 * AuthorBar and CommentDropDownMenu build a separate author header, with an overflow menu whose
 * actions each go through a confirmation dialog.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.compose.ui.platform.AbstractComposeView
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.section.SocialActionType
import flipboard.gui.section.SocialStates
import flipboard.gui.section.CoreActionsBar
import app.feed.item.MentionTarget
import app.feed.item.MentionTracker
import app.feed.item.findFirstFeatured
import app.mentions.TextWithMentions
import app.feed.item.MentionTracker.Companion.fromCommentary
import app.ui.avatar.UserAvatar
import app.ui.button.FLIconButton
import androidx.compose.material.AlertDialog
import androidx.compose.material.TextButton
import androidx.compose.foundation.layout.size
import android.content.Intent
import android.net.Uri
import app.ui.button.HighlightedTexts
import app.ui.textview.TagTextStyles
import design.R
import main.R as MainR

/**
 * Places the shared CoreActionsBar between two 12dp gaps and passes each core action's type and
 * boolean straight on to onMenuClick.
 */
@Composable
private fun ActionBarSection(socialStates: SocialStates, onMenuClick: (SocialActionType, Boolean) -> Unit) {
    Spacer(Modifier.height(12.dp))


    CoreActionsBar(socialStates, onCoreActionClick = onMenuClick)

    Spacer(Modifier.height(12.dp))
}

/**
 * Lays out a one-line author row: a 32dp avatar, the subtitle with a second line under it, and the
 * overflow menu, which appears only when there is a commentary. The avatar and the subtitle both
 * go through triggerAuthorLinkSelected, so they open the same link.
 */
@Composable
private fun AuthorBar(commentary: Commentary?, authorName: String, avatarUrl: String, subtitle: String, badge: String, showBadge: Boolean, onSectionLinkSelected: (ValidSectionLink) -> Unit, onAuthorSelected: (Commentary) -> Unit, onTitleSelected: (Commentary) -> Unit, onCommentSelected: (Commentary) -> Unit, onMenuToggle: () -> Unit) {

    // Opens the first author link of the commentary, if there is one
    fun triggerAuthorLinkSelected() {
        // Returns quietly when there is no commentary or it has no section links. Only a link
        // whose linkType is exactly "author" counts, and when there are several the first one in
        // the list wins.
        if (commentary == null) return

        val sectionLink: List<ValidSectionLink> = commentary.sectionLinks ?: return
        val featuredSectionLink = sectionLink.firstOrNull { it.linkType == "author" }

        featuredSectionLink?.let {
            onSectionLinkSelected(it)
        }
    }

    Row(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(
            size = 32.dp,
            userDisplayName = subtitle,
            imageUrl = avatarUrl,
            backgroundColor = colorResource(R.color.avatar_background),
            onClick = ::triggerAuthorLinkSelected
        )

        Spacer(Modifier.width(12.dp))

        // Author info
        Column(Modifier.weight(1f)) {
            ClickableText(
                text = AnnotatedString(subtitle),
                style = TagTextStyles.Default.smallTitle.copy(color = colorResource(R.color.text_primary)),
                maxLines = 1,
                onClick = {
                    triggerAuthorLinkSelected()
                }
            )
            // The second line comes from findFirstFeatured, not from the author link, so it may
            // open a different section from the one the avatar opens.
            val firstSectionLink = commentary?.sectionLinks?.findFirstFeatured()
            val sourceLabel = firstSectionLink?.title

            // The highlighted section label needs both showBadge and a non-null title. If either
            // is missing, the plain badge text is shown instead and that line does nothing when
            // tapped.
            if (showBadge && sourceLabel != null) {
                Text(
                    text = HighlightedTexts.format(R.color.text_primary, MainR.string.section_link_label, sourceLabel),
                    modifier = Modifier.clickable {
                        firstSectionLink?.let { onSectionLinkSelected(it) }
                    },
                    color = colorResource(R.color.text_secondary),
                    maxLines = 1,
                    style = TagTextStyles.Default.smallTitle
                )
            } else {
                Text(
                    text = badge,
                    color = colorResource(R.color.text_secondary),
                    maxLines = 1,
                    style = TagTextStyles.Default.smallTitle
                )
            }
        }

        // The callbacks are passed by position. onAuthorSelected becomes onReply, onTitleSelected
        // becomes onMute, onCommentSelected becomes onReport, and authorName is the value compared
        // as the author id.
        if (commentary != null) {
            CommentDropDownMenu(commentary, authorName, onAuthorSelected, onTitleSelected, onCommentSelected, onMenuToggle)
        }
    }
}

/**
 * The menu's open flag and the three dialog flags are kept in remember, so they reset if this
 * composable leaves composition. Each menu item closes the menu before it sets its dialog flag.
 * The dialogs sit outside the Box, so a dialog stays up after the menu has closed.
 */
@Composable
private fun CommentDropDownMenu(commentary: Commentary, authorId: String, onReply: (Commentary) -> Unit, onMute: (Commentary) -> Unit, onReport: (Commentary) -> Unit, onDismiss: (() -> Unit)? = null) {
    val context = LocalContext.current
    var expanded by remember { mutableStateOf(false) }
    // Local state for action dialogs
    var showMuteDialog by remember { mutableStateOf(false) }
    var showReportDialog by remember { mutableStateOf(false) }
    var showBlockDialog by remember { mutableStateOf(false) }
    // True whenever the commentary's userId differs from authorId. In that case the mute, report
    // and block items are added.
    val otherAuthor = !(commentary.userId == authorId)
    Box(
        modifier = Modifier
    ) {
        FLIconButton(
            imageVector = Icons.Default.MoreVert,
            onClick = { expanded = !expanded },
            modifier = Modifier.size(24.dp).background(Color.Transparent),
            tint = colorResource(R.color.text_primary)
        )

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // The open item appears only when the text is non-null. The whole text is parsed as a
            // Uri and sent out as an ACTION_VIEW intent.
            commentary.text?.let {
                DropdownMenuItem(onClick = {
                    expanded = false
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                }) {
                    Text(stringResource(R.string.comment_menu_open))
                }
            }

            if (otherAuthor) {
                DropdownMenuItem(onClick = {
                    expanded = false
                    showMuteDialog = true
                }) {
                    Text(stringResource(R.string.comment_menu_mute))
                }
                DropdownMenuItem(onClick = {
                    expanded = false
                    showReportDialog = true
                }) {
                    Text(stringResource(R.string.comment_menu_report))
                }
                DropdownMenuItem(onClick = {
                    expanded = false
                    showBlockDialog = true
                }) {
                    Text(stringResource(R.string.comment_menu_block))
                }
            }

            // onDismiss defaults to null, and in that case the dismiss item is left out
            // completely.
            onDismiss?.let { dismiss ->
                DropdownMenuItem(onClick = {
                    expanded = false
                    dismiss()
                }) {
                    Text(stringResource(R.string.comment_menu_dismiss))
                }
            }
        }
    }
    // Confirming clears the flag before it calls onReply, so the dialog is already gone when the
    // callback runs. Cancelling or dismissing just clears the flag.
    if (showMuteDialog) {
        AlertDialog(
            onDismissRequest = { showMuteDialog = false },
            title = { Text(stringResource(R.string.mute_dialog_title)) },
            text = { Text(stringResource(R.string.mute_dialog_message)) },
            confirmButton = {
                TextButton(onClick = {
                    showMuteDialog = false
                    onReply.invoke(commentary)
                }, content = { Text(stringResource(R.string.mute_dialog_confirm)) })
            },
            dismissButton = {
                TextButton(onClick = { showMuteDialog = false }) { Text(stringResource(R.string.dialog_cancel)) }
            }
        )
    }
    // The message is formatted with the author's display name, or with "" when there is none.
    // Confirming calls onMute.
    if (showReportDialog) {
        AlertDialog(
            onDismissRequest = { showReportDialog = false },
            title = { Text(stringResource(R.string.report_dialog_title)) },
            text = { Text(stringResource(R.string.report_dialog_message, commentary.authorDisplayName ?: "")) },
            confirmButton = {
                TextButton(onClick = {
                    showReportDialog = false
                    onMute.invoke(commentary)
                }, content = { Text(stringResource(R.string.report_dialog_confirm)) })
            },
            dismissButton = {
                TextButton(onClick = { showReportDialog = false }) { Text(stringResource(R.string.dialog_cancel)) }
            }
        )
    }
    // Here the display name is formatted into the confirm button's label rather than into the
    // message. Confirming calls onReport.
    if (showBlockDialog) {
        AlertDialog(
            onDismissRequest = { showBlockDialog = false },
            title = { Text(stringResource(R.string.block_dialog_title)) },
            text = { Text(stringResource(R.string.block_dialog_message)) },
            confirmButton = {
                TextButton(onClick = {
                    showBlockDialog = false
                    onReport.invoke(commentary)
                }, content = { Text(stringResource(R.string.block_dialog_confirm, commentary.authorDisplayName ?: "")) })
            },
            dismissButton = {
                TextButton(onClick = { showBlockDialog = false }) { Text(stringResource(R.string.dialog_cancel)) }
            }
        )
    }
}
/**
 * Draws the post body. The text block, with mentions, is capped at four lines but can expand, and
 * it appears only when the text is non-empty. Below it come a 40dp avatar, which does nothing when
 * tapped, the tappable author name and, when the link has a title, a tappable section label.
 */
@Composable
private fun TopBar(commentary: Commentary, link: ValidSectionLink, onTitleClick: () -> Unit, onMentionSelected: (MentionTarget) -> Unit, onAuthorClick: () -> Unit, onMenuClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.background_primary))
            .padding(horizontal = 16.dp)
    ) {
        Spacer(modifier = Modifier.height(16.dp))

        // Comment text with mentions
        val text = commentary.text ?: ""
        if (text.isNotEmpty()) {
            // remember is keyed on the commentary. The tracker is reused across recompositions
            // while the commentary stays the same, and is rebuilt when a different one is bound.
            // If the text goes empty and comes back, the block left composition, so the tracker is rebuilt.
            val tracker = remember(commentary) { commentary.fromCommentary() }
            TextWithMentions(
                modifier = Modifier.fillMaxWidth(),
                mentionsString = tracker,
                onMentionSelected = onMentionSelected,
                textStyle = TagTextStyles.Default.body,
                color = colorResource(R.color.text_primary),
                maxLines = 4,
                expandable = true,
                onClick = { onTitleClick() }
            )
            Spacer(modifier = Modifier.height(12.dp))
        }

        // Author info
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Avatar
            UserAvatar(
                size = 40.dp,
                userDisplayName = commentary.authorDisplayName ?: "",
                imageUrl = commentary.authorImage?.url,
                backgroundColor = colorResource(R.color.avatar_background)
            )

            Spacer(modifier = Modifier.width(12.dp))

            // Name and source
            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = commentary.authorDisplayName ?: "",
                    modifier = Modifier.clickable { onAuthorClick() },
                    color = colorResource(R.color.text_primary),
                    maxLines = 1,
                    style = TagTextStyles.Default.mediumTitle
                )
                // Formats the label around the title, then colours only the title span. For
                // example, if the label came out as "in Tech" for the title "Tech", start would be
                // 3 and the span would cover 3 until 7. indexOf finds the first match, so if the
                // title text also appears earlier in the label, that earlier copy gets the colour.
                link.title?.let { title ->
                    val formatted = stringResource(MainR.string.section_link_label, title)
                    val start = formatted.indexOf(title)
                    val annotated = AnnotatedString(
                        formatted,
                        listOf(
                            AnnotatedString.Range(
                                SpanStyle(color = colorResource(R.color.text_primary)),
                                start,
                                title.length + start
                            )
                        )
                    )
                    Text(
                        text = annotated,
                        modifier = Modifier.clickable { onMenuClick() },
                        color = colorResource(R.color.text_secondary),
                        maxLines = 1,
                        style = TagTextStyles.Default.mediumTitle
                    )
                }
            }

        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * A status post (a note) on a section page, drawn with Compose: its text with mentions, the
 * author and the section it links to, and the like/comment/flip bar. A tap on the text goes to the
 * view's own click listener (the page opens the item); author, mention and link taps open that
 * section.
 */
class StatusItemComposeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractComposeView(context, attrs, defStyleAttr), CarouselPage {
    /**
     * Held in snapshot state, so setting it from bind schedules a recomposition of Content.
     */
    private var feedItem: FeedItem? by mutableStateOf(null)
    /**
     * A plain field, not state. Changing it alone would not redraw anything, so bind always writes
     * it together with feedItem.
     */
    private var section: Section? = null
    /**
     * A single instance kept for the whole life of the view. bind changes its fields in place
     * instead of replacing it.
     */
    private val socialStates = SocialStates()

    /** In the new-generation (package) layout the feed draws its own action bar, so this one is left out. */
    private var nglStyle by mutableStateOf(false)

    /**
     * nglStyle is snapshot state, so a change here adds or removes the action bar on the next
     * recomposition without a new bind.
     */
    fun setNGL(ngl: Boolean) {
        nglStyle = ngl
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    /**
     * previousSection is not used. When item is null, socialStates keeps the values left by the
     * last non-null item while Content draws nothing.
     */
    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        this.section = section
        feedItem = item
        if (item != null) {
            // Copies the item's liked and likeable results, and its canShareLink value, into the
            // shared action-bar state.
            socialStates.likeState.flag = item.isLiked()
            socialStates.likeState.first = item.isLikeable()
            socialStates.flipState.first = item.canShareLink
        }
    }

    /**
     * Builds a launcher for the link and starts it from this view's context, passing "status_item"
     * as the second argument.
     */
    private fun openSectionLink(link: ValidSectionLink) {
        SectionLauncher.Factory.create(link).start(context, "status_item")
    }

    @Composable
    override fun Content() {
        // Nothing is drawn until bind has supplied a non-null item.
        val item = feedItem ?: return
        // Rebuilt on each recomposition. plainText is used when present and text otherwise.
        // Section links that toValidSectionLink cannot convert are dropped by mapNotNull.
        val commentary = Commentary(
            id = item.id.orEmpty(),
            type = item.type,
            text = item.plainText ?: item.text,
            service = item.service,
            authorId = item.userid,
            authorUsername = item.authorUsername,
            authorDisplayName = item.authorDisplayName,
            authorImage = item.authorImage?.toValidImage(),
            dateCreated = item.dateCreated,
            sectionLinks = item.sectionLinks?.mapNotNull { it.toValidSectionLink() },
        )
        // When there is no featured link, falls back to a link built from the bound section. If no
        // section is bound either, both remoteid and title are null, so TopBar shows no label and
        // onMenuClick does nothing.
        val link = commentary.sectionLinks?.findFirstFeatured() ?: ValidSectionLink(remoteid = section?.remoteId, title = section?.title)
        Column(Modifier.fillMaxWidth()) {
            // A text tap goes to the view's click listener. A mention becomes a link from its
            // targetId and name. An author tap uses the first link whose linkType is "author". A
            // label tap opens the chosen link only when it has a remoteid.
            TopBar(
                commentary,
                link,
                onTitleClick = { performClick() },
                onMentionSelected = { mention -> openSectionLink(ValidSectionLink(remoteid = mention.targetId, title = mention.name)) },
                onAuthorClick = { commentary.sectionLinks?.firstOrNull { it.linkType == "author" }?.let { openSectionLink(it) } },
                onMenuClick = { if (link.remoteid != null) openSectionLink(link) }
            )
            // Every core action, whatever its type or boolean, is reduced to performClick on the
            // view.
            if (!nglStyle) {
                ActionBarSection(socialStates) { _, _ -> performClick() }
            }
        }
    }
}
