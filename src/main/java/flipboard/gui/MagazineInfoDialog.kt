/*
 * Shows a magazine's info screen as a Compose dialog: a top bar with a follow, unfollow or owner
 * badge, a header with cover, title and a contributor summary, and a scrolling list below. That
 * list holds the description, owner actions, an optional notifications toggle, a contributors
 * header and one row per contributor. The dialog passes its Section to MagazineInfoViewModel in
 * onCreate; after that it only reads the view model's state holders and forwards clicks to its
 * methods, so data loading and side effects stay in the view model. Two confirmation dialogs, one
 * for leaving the magazine and one for removing a contributor, appear when view-model flags set by
 * list callbacks become true, and their handlers clear those flags or act on them. The private
 * composables below take plain values and callbacks instead of the view model, which keeps them
 * reusable and previewable.
 */
package flipboard.gui

import android.os.Bundle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.viewModels
import appcore.R as AppR
import com.flipboard.data.models.ValidSectionLink
import dialogs.ConfirmationDialog
import app.settings.FeatureSettingsFragment
import flipboard.activities.FlipboardActivity
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import uicore.R
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import app.ui.avatar.UserAvatar
import coil.compose.AsyncImage
import com.flipboard.data.models.Commentary
import app.ui.button.FLIconButtonResource
import app.ui.button.FLIconButton
import app.ui.button.ButtonM3
import flipboard.gui.section.formatNameList
import flipboard.model.Author
import app.theme.FLColors
import res.IconIds
import resources.TagResources
import theme.AppTypography
import java.util.Locale

/**
 * Holds the Section for the dialog's whole lifetime and hands it both to the view model and to
 * every click handler that needs to act on the magazine.
 */
class MagazineInfoDialog(private val section: Section) : ComposeDialogFragment() {
    companion object Factory {
        /**
         * Only wraps the constructor, so callers get the same instance they would get by
         * constructing it directly.
         */
        fun create(section: Section): MagazineInfoDialog = MagazineInfoDialog(section)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before dialogContent is composed, so the view model's flows already describe this
        // section when the first frame collects them; the view model itself is created lazily here
        // by the viewModels delegate declared below.
        viewModel.setSection(section)
    }

    private val viewModel: MagazineInfoViewModel by viewModels()

    /**
     * Composes the whole screen top to bottom: top bar, header, then a weighted column holding the
     * lazy list, with the two confirmation dialogs composed last so they overlay everything else.
     */
    override val dialogContent = @Composable {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.background)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each flow is turned into Compose state here, so any emission from the view model
            // recomposes the dialog with the new value and no manual refresh is needed.
            val sectionTitle = viewModel.sectionTitle.collectAsState().value
            val imageUrl = viewModel.imageUrl.collectAsState().value
            val description = viewModel.description.collectAsState().value
            val commentaries = viewModel.commentaries.collectAsState().value
            val sectionAction = viewModel.sectionAction.collectAsState().value
            val magazineAction = viewModel.magazineAction.collectAsState().value
            val author = viewModel.author.collectAsState().value
            val isOwnerFlag = viewModel.isOwner.collectAsState().value
            val commentaryState = viewModel.commentaryState.value
            val notificationsEnabled by viewModel.notificationsEnabled
            // Remembered locally and not kept in the view model, so it resets to false whenever
            // the dialog content leaves composition; it gates the follow icons on commentary rows
            // and the label of the owner button in the contributors header.
            var showContributorAction by remember { mutableStateOf(false) }
            
            TopBar(sectionAction, {
                // Routes the back arrow through the dialog's own back handling, so it closes the
                // dialog exactly as the system back button would.
                dialog?.onBackPressed()
            }, {
                // Follow calls subscribeToSection and Unfollow calls saveSection; Owner and None
                // do nothing, which matches ActionButton leaving its click disabled for those two
                // states.
                if (sectionAction == MagazineInfoViewModel.SectionAction.Follow) {
                    viewModel.subscribeToSection(section)
                } else if (sectionAction == MagazineInfoViewModel.SectionAction.Unfollow) {
                    viewModel.saveSection(section)
                }
            })
            
            InfoHeader(sectionTitle, author, isOwnerFlag, commentaries, commentaryState, imageUrl)
            
            Column(
                modifier = Modifier
                    .background(colorResource(R.color.background))
                    .fillMaxSize()
                    .weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    // An empty description adds no item at all, so no empty text with top padding
                    // is laid out.
                    if (description.isNotEmpty()) {
                        item(key = "description") {
                            InfoDescription(description)
                        }
                    }
                    
                    // Edit and the second owner button are offered only when the view model
                    // reports the Owner action for this section.
                    if (sectionAction == MagazineInfoViewModel.SectionAction.Owner) {
                        item(key = "ownerActions") {
                            OwnerActions({
                                activity?.let {
                                    // The cast assumes the hosting activity is a
                                    // FlipboardActivity; the let skips the call when the fragment
                                    // is no longer attached.
                                    viewModel.showEditMagazineDialog(it as FlipboardActivity, section)
                                }
                            }, {
                                activity?.let {
                                    // The second OwnerActions callback is wired to
                                    // trackMagazineView on the view model.
                                    viewModel.trackMagazineView(it as FlipboardActivity, section)
                                }
                            })
                        }
                    }
                    
                    // Read on every composition, so the notifications block appears or disappears
                    // according to the feature setting at that moment.
                    if (FeatureSettingsFragment.isVenetiaSubscriptionsEnabled()) {
                        item(key = "notificationSection") {
                            NotificationsSection(notificationsEnabled, { checked ->
                                viewModel.onNotificationsToggleChanged(checked)
                            })
                        }
                    }
                    
                    item(key = "contributorHeader") {
                        // The third argument, bound to the isOwner parameter, is whether any
                        // commentaries exist, and the fourth, bound to isSubscribed, is the local
                        // follow-icon toggle.
                        ContributorHeader(sectionAction, magazineAction, commentaries.isNotEmpty(), showContributorAction, {
                            // One button serves all magazine actions: Verify and InviteOthers open
                            // view-model screens, and Leave only sets the flag that shows the
                            // leave confirmation; None does nothing.
                            when (magazineAction) {
                                MagazineInfoViewModel.MagazineAction.Verify -> {
                                    viewModel.showSectionDialog(activity as FlipboardActivity, section)
                                }
                                MagazineInfoViewModel.MagazineAction.InviteOthers -> {
                                    viewModel.openSectionDetail(activity as FlipboardActivity, section)
                                }
                                MagazineInfoViewModel.MagazineAction.Leave -> {
                                    viewModel.setFollowedFlag(true)
                                }
                                else -> {}
                            }
                        }, {
                            // Flipping this shows or hides the follow icon on every commentary row
                            // at once and switches the owner button's label.
                            showContributorAction = !showContributorAction
                        })
                    }
                    
                    // The author row comes first and is always marked as first and as main
                    // contributor, so it gets the top rounded corners and the owner badge; it is
                    // also the last row only when there are no commentaries.
                    author?.let {
                        item(key = "ownerItem") {
                            ContributorItem(
                                it.authorDisplayName ?: "",
                                null,
                                it.authorImage?.largestAvailableUrl,
                                false,
                                true,
                                commentaries.isEmpty(),
                                true,
                                { openSectionLink(section.meta.profileSectionLink?.toValidSectionLink()) },
                                {}
                            )
                        }
                    }
                    
                    // LazyColumn needs item keys to be unique across the whole list, including the
                    // fixed string keys above, and each commentary's id serves as its key.
                    itemsIndexed(
                        items = commentaries,
                        key = { _, commentary -> commentary.id ?: "" }
                    ) { index, commentary ->
                        ContributorItem(
                            commentary.authorDisplayName ?: "",
                            commentary.authorDescription,
                            commentary.authorImage?.url,
                            showContributorAction,
                            index == 0 && author == null,
                            index == commentaries.size - 1,
                            false,
                            {
                                // Only the first section link flagged as a profile link is used;
                                // with none, openSectionLink receives null and ignores the tap.
                                val sectionLink = commentary.sectionLinks?.firstOrNull { it.isProfileLink }
                                openSectionLink(sectionLink)
                            },
                            {
                                // The commentary is stored before the flag is raised, so the
                                // remove dialog can already read the contributor's name on its
                                // first frame.
                                viewModel.selectedCommentary.value = commentary
                                viewModel.setOwnerFlag(true)
                            }
                        )
                    }

                    // A fixed key keeps this spacer from being treated as a new item when the
                    // commentary list above it changes.
                    item(key = "bottomSpacer") {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }
            
            displayConfirmRemoveContributorDialog()
            // A section without a title passes an empty string, so the leave message is formatted
            // with an empty name.
            displayConfirmLeaveMagazineDialog(section.title ?: "")
        }
    }

    /**
     * Visible while the view model's isFollowedFlag is true. Dismissing clears the flag, and
     * confirming calls followSection with this dialog's section.
     */
    @Composable
    private fun displayConfirmLeaveMagazineDialog(title: String) {
        AnimatedVisibility(visible = viewModel.isFollowedFlag) {
            ConfirmationDialog(
                onDismissRequest = { viewModel.setFollowedFlag(false) },
                confirmText = stringResource(R.string.leave),
                onConfirm = { viewModel.followSection(section) },
                dismissText = stringResource(R.string.cancel),
                title = {
                    Text(text = stringResource(R.string.leave_magazine_title))
                },
                text = {
                    Text(text = stringResource(AppR.string.leave_magazine_message, title))
                }
            )
        }
    }

    /**
     * Visible while isOwnerFlag is true. Confirming passes the stored commentary to
     * selectCommentary, and onDismiss clears the stored commentary.
     */
    @Composable
    private fun displayConfirmRemoveContributorDialog() {
        AnimatedVisibility(visible = viewModel.isOwnerFlag) {
            ConfirmationDialog(
                onDismissRequest = { viewModel.setOwnerFlag(false) },
                confirmText = stringResource(R.string.remove),
                onConfirm = { viewModel.selectCommentary(section, viewModel.selectedCommentary.value) },
                dismissText = stringResource(R.string.cancel),
                onDismiss = { viewModel.selectedCommentary.value = null },
                title = {
                    Text(text = stringResource(R.string.remove_contributor_title))
                },
                text = {
                    Text(
                        text = stringResource(
                            R.string.remove_contributor_message,
                            viewModel.selectedCommentary.value?.authorDisplayName ?: ""
                        )
                    )
                }
            )
        }
    }

    /**
     * Does nothing when the link is null or when the fragment has no context; otherwise it opens
     * the link with the source label magazine_view.
     */
    private fun openSectionLink(sectionLink: ValidSectionLink?) {
        if (sectionLink != null) {
            context?.let { ctx ->
                viewModel.openSectionLink(ctx, sectionLink, "magazine_view")
            }
        }
    }
}

/**
 * Renders the top bar badge for a section action: Owner, Follow and Unfollow each get their own
 * label and colours, and None hides the badge.
 */
@Composable
private fun ActionButton(action: MagazineInfoViewModel.SectionAction, onClick: () -> Unit) {
    // For None the label is empty, but AnimatedVisibility below keeps the badge out of the layout
    // anyway.
    val titleString = when (action) {
        MagazineInfoViewModel.SectionAction.Owner -> stringResource(TagResources.owner)
        MagazineInfoViewModel.SectionAction.Follow -> stringResource(TagResources.follow)
        MagazineInfoViewModel.SectionAction.Unfollow -> stringResource(TagResources.unfollow)
        MagazineInfoViewModel.SectionAction.None -> {
            ""
        }
    }
    // Only Follow uses the inverse text colour, because it is the only state drawn on a filled
    // background in the normal header text colour.
    val textColor = when (action) {
        MagazineInfoViewModel.SectionAction.Follow -> colorResource(FLColors.headerTextInverse)
        else -> colorResource(FLColors.headerText)
    }

    // Unfollow and None fall into the transparent case, so Unfollow shows as an outlined badge
    // while Owner and Follow are filled.
    val backgroundColor = when (action) {
        MagazineInfoViewModel.SectionAction.Owner -> colorResource(FLColors.ownerBadge)
        MagazineInfoViewModel.SectionAction.Follow -> colorResource(FLColors.headerText)
        else -> Color.Transparent
    }
    val borderStroke = when (action) {
        MagazineInfoViewModel.SectionAction.Owner -> BorderStroke(1.dp, colorResource(FLColors.ownerBadge))
        MagazineInfoViewModel.SectionAction.Follow -> BorderStroke(1.dp, colorResource(FLColors.headerText))
        else -> BorderStroke(1.dp, colorResource(FLColors.headerText))
    }
    AnimatedVisibility(visible = action != MagazineInfoViewModel.SectionAction.None) {
        Box(
            modifier = Modifier
                .clickable(
                    enabled = action == MagazineInfoViewModel.SectionAction.Follow || action == MagazineInfoViewModel.SectionAction.Unfollow,
                    role = Role.Button,
                    onClick = onClick
                )
                .background(
                    backgroundColor,
                    shape = RoundedCornerShape(8.dp)
                )
                .border(borderStroke, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                titleString.uppercase(Locale.ROOT),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                color = textColor,
                style = TextStyle(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = AppTypography.fontFamily,
                    textAlign = TextAlign.Center
                )
            )
        }
    }
}

/**
 * Draws the CONTRIBUTORS caption and up to two buttons: the magazine action button, and an owner
 * button that toggles follow icons on contributor rows.
 */
@Composable
private fun ContributorHeader(
    action: MagazineInfoViewModel.SectionAction,
    magazineAction: MagazineInfoViewModel.MagazineAction,
    isOwner: Boolean,
    isSubscribed: Boolean,
    onLeaveMagazine: () -> Unit,
    onClickOwner: () -> Unit,
) {
    // The same colour goes to both buttons, so the owner button also turns accent-coloured
    // whenever the magazine action is Leave.
    val resolvedColor = when (magazineAction) {
        MagazineInfoViewModel.MagazineAction.Leave -> {
            FLColors.accent
        }

        else -> {
            FLColors.actionText
        }
    }
    val labelText = when (magazineAction) {
        MagazineInfoViewModel.MagazineAction.Leave -> stringResource(TagResources.leaveMagazine)
        MagazineInfoViewModel.MagazineAction.InviteOthers -> stringResource(TagResources.inviteOthers)
        MagazineInfoViewModel.MagazineAction.Verify -> stringResource(TagResources.verify)
        MagazineInfoViewModel.MagazineAction.None -> ""
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            stringResource(TagResources.contributors).uppercase(Locale.ROOT),
            color = colorResource(FLColors.secondaryText),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppTypography.fontFamily,
                letterSpacing = 0.4.sp,
                lineHeight = 18.sp
            )
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Both conditions are required: the section must be in the Owner state and isOwner must be
        // true, which the caller fills from whether commentaries exist.
        val showOwnerAction = action == MagazineInfoViewModel.SectionAction.Owner && isOwner
        // The owner button below brings its own bottom spacing.
        val magazineActionBottomPadding = if (showOwnerAction) 0.dp else 12.dp
        AnimatedVisibility(
            visible = magazineAction != MagazineInfoViewModel.MagazineAction.None,
            modifier = Modifier.padding(bottom = magazineActionBottomPadding)
        ) {
            // The callback is named for leaving, but the caller decides per action what it does:
            // verify, invite or leave.
            ButtonM3(
                onClick = onLeaveMagazine,
                text = labelText,
                color = colorResource(resolvedColor)
            )
        }
        AnimatedVisibility(
            visible = showOwnerAction,
            modifier = Modifier.padding(bottom = 12.dp)
        ) {
            ButtonM3(
                onClick = onClickOwner,
                text = if (isSubscribed) stringResource(TagResources.subscribedAction) else stringResource(
                    TagResources.unsubscribedAction
                ),
                color = colorResource(resolvedColor)
            )
        }
    }
}

/**
 * Draws one contributor row of a grouped card list, with an avatar, a name on one line and an
 * optional description on up to two lines, followed by either an owner badge or an optional follow
 * icon.
 */
@Composable
private fun ContributorItem(
    name: String,
    description: String?,
    avatarSource: String?,
    canFollow: Boolean,
    isFirst: Boolean = false,
    isLast: Boolean = false,
    isMainContributor: Boolean = false,
    onClickCellAction: () -> Unit,
    onClickFollow: () -> Unit
) {
    // Only the outer corners of a grouped list are rounded.
    val shape: Shape = if (isFirst && isLast) {
        // A lone row is rounded on all four corners. The top row of a group is rounded on top, the
        // bottom row at the bottom, and the rows between are square, so adjacent rows read as one
        // card.
        RoundedCornerShape(14.dp)
    } else if (isFirst) {
        RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
    } else if (isLast) {
        RoundedCornerShape(bottomEnd = 14.dp, bottomStart = 14.dp)
    } else {
        RectangleShape
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(FLColors.cardBackground), shape)
            .padding(vertical = 8.dp)
            .clickable(enabled = true, role = Role.Button, onClick = onClickCellAction),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(12.dp))
        UserAvatar(48.dp, name, avatarSource)
        Spacer(modifier = Modifier.width(16.dp))
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = name,
                color = colorResource(FLColors.primaryText),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            if (description != null) {
                Text(
                    text = description,
                    color = colorResource(FLColors.secondaryText),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }

        if (isMainContributor) {
            // The badge passes an Owner action, so ActionButton renders it but never enables its
            // click.
            ActionButton(MagazineInfoViewModel.SectionAction.Owner, {})
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The main contributor never gets a follow icon, even while the follow-icon toggle is on.
        // For other rows the icon's callback is the one that opens the remove-contributor
        // confirmation.
        if (canFollow && !isMainContributor) {
            FLIconButtonResource(
                IconIds.follow_icon,
                onClickFollow,
                Modifier,
                true,
                "",
                colorResource(FLColors.outline)
            )
        }
    }
}


@Composable
private fun InfoDescription(details: String) {
    Text(
        text = details,
        modifier = Modifier.padding(top = 24.dp),
        color = colorResource(FLColors.descriptionText),
        style = AppTypography.TagTextStyles.description
    )
}

/**
 * Renders the header card: a cover thumbnail followed by the uppercased title and a contributor
 * summary of up to three lines.
 */
@Composable
private fun InfoHeader(
    magazineTitle: String,
    author: Author?,
    isOwner: Boolean,
    contributors: List<Commentary>,
    commentary: Commentary?,
    magazinCover: String?
) {

    // The summary is built during composition because it reads string resources; the elvis below
    // turns a null result into an empty line.
    val displayString =
        generateContributorsDisplayString(author, isOwner, contributors, commentary)

    Row(
        modifier = Modifier
            .background(colorResource(FLColors.headerBackground))
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(16.dp))
        MagazineThumbnail(magazineTitle, magazinCover)
        Spacer(modifier = Modifier.width(12.dp))
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f)
        ) {
            Text(
                magazineTitle.uppercase(Locale.ROOT),
                color = colorResource(FLColors.headerText),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.TitleTextStyles.title
            )
            Text(
                text = displayString ?: "",
                color = colorResource(FLColors.headerText),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = AppTypography.LabelTextStyles.subtitle
            )
        }
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * Draws a 56 by 69 dp cover with 8 dp rounded corners: a placeholder box with an icon when there
 * is no cover URL, otherwise an image loaded by Coil.
 */
@Composable
private fun MagazineThumbnail(magazineTitle: String, magazinCover: String?) {
    val shape = RoundedCornerShape(8.dp)
    val width = 56.dp
    val height = 69.dp
    // Null and empty URLs are treated alike, so an empty string never reaches the image loader.
    if (magazinCover.isNullOrEmpty()) {
        Box(
            modifier = Modifier
                .width(width)
                .height(height)
                .border(BorderStroke(2.dp, colorResource(FLColors.thumbnailBorder)), shape)
                .background(colorResource(FLColors.thumbnailPlaceholder), shape)
                .clip(shape),
            contentAlignment = Alignment.Center
        )
        {
            Icon(
                painter = painterResource(IconIds.magazine_placeholder),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                tint = Color.White
            )
        }
    } else {
        // Crop fills the fixed box and cuts off overflow, so covers of any aspect ratio keep the
        // same thumbnail size.
        AsyncImage(
            model = magazinCover,
            contentDescription = magazineTitle,
            modifier = Modifier
                .width(width)
                .height(height)
                .clip(shape),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Shows the notifications block; its on/off state is owned by the caller, so the switch reflects
 * it only after the caller's state changes.
 */
@Composable
private fun NotificationsSection(magazineNotificationState: Boolean, onUpdateToggle: (Boolean) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            stringResource(TagResources.notifications).uppercase(Locale.ROOT),
            color = colorResource(FLColors.secondaryText),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppTypography.fontFamily,
                letterSpacing = 0.4.sp,
                lineHeight = 18.sp
            )
        )
        Spacer(modifier = Modifier.height(22.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Tapping anywhere on the row sends the negated current value, the same value
                    // the switch itself would send, so both targets toggle in the same way.
                    onUpdateToggle(!magazineNotificationState)
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.Notifications,
                stringResource(TagResources.notificationsToggle),
                Modifier.size(14.dp),
                colorResource(FLColors.iconTint)
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = stringResource(TagResources.notificationsToggle),
                color = colorResource(FLColors.primaryText),
                modifier = Modifier
                    .wrapContentHeight()
                    .weight(1f),
                style = AppTypography.TagTextStyles.primary
            )
            Switch(
                checked = magazineNotificationState,
                onCheckedChange = onUpdateToggle,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colorResource(FLColors.accent),
                    uncheckedThumbColor = colorResource(FLColors.switchThumbOff)
                )
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        Divider(color = colorResource(FLColors.outline))
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            stringResource(TagResources.notificationsDescription),
            color = colorResource(FLColors.secondaryText),
            style = AppTypography.TagTextStyles.secondary
        )
    }
}



/**
 * Stacks two owner buttons, one in the action colour and one in the accent colour; their callbacks
 * are decided entirely by the caller.
 */
@Composable
private fun OwnerActions(onClickEdit: () -> Unit, onClickDelete: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ButtonM3(
            onClick = onClickEdit,
            text = stringResource(TagResources.editMagazine),
            color = colorResource(FLColors.actionText)
        )
        ButtonM3(
            onClick = onClickDelete,
            text = stringResource(TagResources.deleteMagazine),
            color = colorResource(FLColors.accent)
        )
    }
}

/**
 * The top bar places the back arrow at the start and the section action badge at the end; the
 * weighted spacer pushes the badge right.
 */
@Composable
private fun TopBar(
    action: MagazineInfoViewModel.SectionAction,
    onClickBack: () -> Unit,
    onClickMenu: () -> Unit
) {
    Row(
        modifier = Modifier
            .background(colorResource(FLColors.headerBackground))
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        FLIconButton(
            imageVector = Icons.Outlined.ArrowBack,
            onClick = { onClickBack() },
            tint = colorResource(FLColors.primaryText)
        )
        Spacer(modifier = Modifier.weight(1f))
        ActionButton(action = action, onClick = onClickMenu)
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * Builds the header's contributor summary and returns it after passing the names through
 * formatNameList with a limit of three. Names are added in a fixed order: the given commentary's
 * author, then the magazine author, then the remaining contributors.
 */
@Composable
fun generateContributorsDisplayString(
    author: Author?,
    isCurrentUserAuthor: Boolean,
    magazineContributors: List<Commentary>,
    commentary: Commentary?
): String? {
    // The you label is wrapped in parentheses and appended after a space to the name that belongs
    // to the current user.
    val youString = "(" + stringResource(TagResources.you) + ")"
    val postCommentUsername = commentary?.authorDisplayName?.let { "$it $youString" }

    val newList = mutableListOf<String>()
    //Add the YOU commentary string or the author name.
    if (postCommentUsername != null && !isCurrentUserAuthor) {
        newList.add(postCommentUsername)
    }

    author?.authorDisplayName?.let { name ->
        val displayName = if (isCurrentUserAuthor) "$name $youString" else name
        newList.add(displayName)
    }

    //Add all the other contributors to the list.
    for (contributor in magazineContributors.minus(commentary)) {
        // Contributors without a display name are skipped. For example, author Ann, commentary by
        // Bo who is not the author, and contributors Bo and Cy give the list Bo (you), Ann, Cy.
        val commentaryName = contributor?.authorDisplayName
        if (commentaryName != null) {
            newList.add(commentaryName)
        }
    }

    val itemsCountLimit = 3

    // The elvis guarantees a non-null string, so in practice this function never returns null
    // despite its declared type.
    val descriptionText =
        formatNameList(newList.toList(), itemsCountLimit) ?: ""

    return descriptionText
}
