package flipboard.gui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import avatar.UserAvatar
import coil.compose.AsyncImage
import com.flipboard.data.models.Commentary
import components.DrawableIconButton
import components.IconActionButton
import components.LabelButton
import flipboard.gui.section.formatNameList
import flipboard.model.Author
import resources.FLColors
import res.IconIds
import resources.TagResources
import theme.AppTypography
import java.util.Locale

@Composable
private fun ActionButton(action: MagazineInfoViewModel.SectionAction, onClick: () -> Unit) {
    val titleString = when (action) {
        MagazineInfoViewModel.SectionAction.Owner -> stringResource(TagResources.owner)
        MagazineInfoViewModel.SectionAction.Follow -> stringResource(TagResources.follow)
        MagazineInfoViewModel.SectionAction.Unfollow -> stringResource(TagResources.unfollow)
        MagazineInfoViewModel.SectionAction.None -> {
            ""
        }
    }
    val textColor = when (action) {
        MagazineInfoViewModel.SectionAction.Follow -> colorResource(FLColors.headerTextInverse)
        else -> colorResource(FLColors.headerText)
    }

    val backgroundColor = when (action) {
        MagazineInfoViewModel.SectionAction.Owner -> colorResource(FLColors.ownerBadge)
        MagazineInfoViewModel.SectionAction.Follow -> colorResource(FLColors.headerText)
        else -> Color.Transparent
    }
    // For Owner and Follow the border matches the fill, so only Unfollow shows a visible outline
    // on a transparent box.
    val borderStroke = when (action) {
        MagazineInfoViewModel.SectionAction.Owner -> BorderStroke(1.dp, colorResource(FLColors.ownerBadge))
        MagazineInfoViewModel.SectionAction.Follow -> BorderStroke(1.dp, colorResource(FLColors.headerText))
        else -> BorderStroke(1.dp, colorResource(FLColors.headerText))
    }
    // None hides the button entirely, so its empty label is never drawn.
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

@Composable
private fun ContributorHeader(
    action: MagazineInfoViewModel.SectionAction,
    magazineAction: MagazineInfoViewModel.MagazineAction,
    isOwner: Boolean,
    isSubscribed: Boolean,
    onLeaveMagazine: () -> Unit,
    onClickOwner: () -> Unit,
) {
    // Leave uses the accent color, the same one as the delete action, and every other action uses
    // the normal action color.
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
        // The owner button needs both the Owner section action and isOwner. Either one alone keeps
        // it hidden.
        val showOwnerAction = action == MagazineInfoViewModel.SectionAction.Owner && isOwner
        // The owner button below brings its own bottom spacing.
        val magazineActionBottomPadding = if (showOwnerAction) 0.dp else 12.dp
        AnimatedVisibility(
            visible = magazineAction != MagazineInfoViewModel.MagazineAction.None,
            modifier = Modifier.padding(bottom = magazineActionBottomPadding)
        ) {
            // This button calls onLeaveMagazine for every visible magazineAction, including
            // InviteOthers and Verify. Only its label and color change.
            LabelButton(
                onClick = onLeaveMagazine,
                text = labelText,
                color = colorResource(resolvedColor)
            )
        }
        AnimatedVisibility(
            visible = showOwnerAction,
            modifier = Modifier.padding(bottom = 12.dp)
        ) {
            LabelButton(
                onClick = onClickOwner,
                text = if (isSubscribed) stringResource(TagResources.subscribedAction) else stringResource(
                    TagResources.unsubscribedAction
                ),
                color = colorResource(resolvedColor)
            )
        }
    }
}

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
            // A null description removes the second line, but an empty string still takes a line.
            if (description != null) {
                Text(
                    text = description,
                    color = colorResource(FLColors.secondaryText),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }

        // The main contributor always shows the non-clickable Owner badge, which is why the lambda
        // is empty. The follow button below is withheld from that row.
        if (isMainContributor) {
            ActionButton(MagazineInfoViewModel.SectionAction.Owner, {})
        }
        Spacer(modifier = Modifier.width(8.dp))
        if (canFollow && !isMainContributor) {
            DrawableIconButton(
                IconIds.followIcon,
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

@Composable
private fun InfoHeader(
    magazineTitle: String,
    author: Author?,
    isOwner: Boolean,
    contributors: List<Commentary>,
    commentary: Commentary?,
    magazinCover: String?
) {

    // The display string is rebuilt on every recomposition from the current author, contributors
    // and commentary.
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
            // The row keeps its height when the contributor string is null.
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

@Composable
private fun MagazineThumbnail(magazineTitle: String, magazinCover: String?) {
    val shape = RoundedCornerShape(8.dp)
    val width = 56.dp
    val height = 69.dp
    // Null and empty URLs both fall back to the placeholder. Both branches use the same 56x69dp
    // box, so the header does not shift when a cover appears.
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
                painter = painterResource(IconIds.magazinePlaceholder),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                tint = Color.White
            )
        }
    } else {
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
                    // Tapping anywhere on the row sends the flipped value through the same
                    // callback as the switch. The switch only changes when the caller passes back
                    // new state.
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



@Composable
private fun OwnerActions(onClickEdit: () -> Unit, onClickDelete: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LabelButton(
            onClick = onClickEdit,
            text = stringResource(TagResources.editMagazine),
            color = colorResource(FLColors.actionText)
        )
        LabelButton(
            onClick = onClickDelete,
            text = stringResource(TagResources.deleteMagazine),
            color = colorResource(FLColors.accent)
        )
    }
}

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
        IconActionButton(
            icon = Icons.Outlined.ArrowBack,
            onClick = { onClickBack() },
            tint = colorResource(FLColors.primaryText)
        )
        // The weighted spacer pushes the action button to the end of the bar.
        Spacer(modifier = Modifier.weight(1f))
        // onClickMenu fires only when action is Follow or Unfollow.
        ActionButton(action = action, onClick = onClickMenu)
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * Builds the header subtitle from an ordered name list: the current user's commentary name, then
 * the author, then the remaining contributors. At most itemsCountLimit of them are handed to
 * formatNameList.
 */
@Composable
fun generateContributorsDisplayString(
    author: Author?,
    isCurrentUserAuthor: Boolean,
    magazineContributors: List<Commentary>,
    commentary: Commentary?
): String? {
    val youString = "(" + stringResource(TagResources.you) + ")"
    // Null when there is no commentary or it has no display name, and then no "you" entry is
    // added.
    val postCommentUsername = commentary?.authorDisplayName?.let { "$it $youString" }

    val newList = mutableListOf<String>()
    //Add the YOU commentary string or the author name.
    if (postCommentUsername != null && !isCurrentUserAuthor) {
        newList.add(postCommentUsername)
    }

    // When the current user is the author, the "you" tag goes on the author name and the
    // commentary name above is left out, so the tag appears once. For example, with author Ann,
    // current user not the author, commentary by Bob and contributors [Bob's commentary, Cy], the
    // list is "Bob (you)", "Ann", "Cy".
    author?.authorDisplayName?.let { name ->
        val displayName = if (isCurrentUserAuthor) "$name $youString" else name
        newList.add(displayName)
    }

    //Add all the other contributors to the list.
    for (contributor in magazineContributors.minus(commentary)) {
        // minus drops only the first element equal to commentary, so its author is not listed
        // twice; with a null commentary nothing is removed. Names that are null are skipped.
        val commentaryName = contributor?.authorDisplayName
        if (commentaryName != null) {
            newList.add(commentaryName)
        }
    }

    val itemsCountLimit = 3

    val descriptionText =
        formatNameList(newList.toList(), itemsCountLimit) ?: ""

    return descriptionText
}
