/*
 * Draws a horizontal bar of social action buttons: like, comment and flip, then a fourth button
 * chosen by service style. Each button pairs a fixed CountViewState template with a live holder
 * from SocialStates. The template fixes the action type, label, icons and count display. The
 * holder supplies the count and the flags that set selection, enablement and long-press handling.
 * Every tap goes to one callback with the action type and a long-press flag.
 */
package flipboard.gui.section

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import res.ColorIds
import res.IconIds
import res.DrawableIds
import res.StringIds
import app.ui.textview.textDp

/**
 * While the holder's flag is set, minCount is the icon shown. Because visible is false, that icon
 * is drawn in its own colors rather than tinted.
 */
val likeState = CountViewState(
    type = SocialActionType.LIKE,
    count = StringIds.like,
    maxCount = DrawableIds.like,
    isSelected = true,
    minCount = DrawableIds.likeSelected,
    visible = false,
    isEnabled = true,
)

/**
 * This matches likeState but uses the Mastodon label and icons. CoreActionsBar picks it when the
 * selected style is MASTODON.
 */
val mastodonLikeState = CountViewState(
    type = SocialActionType.LIKE,
    count = StringIds.mastodonLike,
    maxCount = DrawableIds.mastodonLike,
    isSelected = true,
    minCount = DrawableIds.mastodonLikeSelected,
    visible = false,
    isEnabled = true,
)

val commentState = CountViewState(
    type = SocialActionType.COMMENT,
    count = StringIds.comment,
    maxCount = IconIds.comment,
)

val flipState = CountViewState(
    type = SocialActionType.FLIP,
    count = StringIds.flip,
    maxCount = DrawableIds.flip,
    isEnabled = true,
)

/**
 * ALWAYS_GONE leaves out the count text, so the share, repost and boost buttons are only as wide
 * as their icon.
 */
val shareState = CountViewState(
    type = SocialActionType.SHARE,
    count = StringIds.share,
    maxCount = DrawableIds.share,
    countDisplay = CountViewState.CountDisplay.ALWAYS_GONE,
)

val externalRepostState = CountViewState(
    type = SocialActionType.EXTERNAL_REPOST,
    count = StringIds.externalRepost,
    maxCount = DrawableIds.repost,
    countDisplay = CountViewState.CountDisplay.ALWAYS_GONE,
)

val mastodonBoostState = CountViewState(
    type = SocialActionType.MASTODON_BOOST,
    count = StringIds.mastodonBoost,
    maxCount = DrawableIds.repost,
    countDisplay = CountViewState.CountDisplay.ALWAYS_GONE,
)

// onClick receives true for a long press and false for a plain click.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CoreActionButton(
    state: CountViewState,
    holder: MutableStateHolder,
    backgroundAlwaysDark: Boolean,
    onClick: ((SocialActionType, Boolean) -> Unit)? = null,
) {
    val count = holder.count
    // A zero count under INVISIBLE_IF_ZERO hides the number but keeps its 48dp slot, so
    // neighbouring buttons do not shift. It also turns off long-press handling below.
    val invisible = state.countDisplay == CountViewState.CountDisplay.INVISIBLE_IF_ZERO && count == 0
    // The icon switches to minCount only when the template allows selection and the holder's flag
    // is set. For likeState with flag true this gives DrawableIds.likeSelected; otherwise maxCount
    // is used.
    val icon = if ((state.isSelected && holder.flag)) state.minCount else state.maxCount
    val tintRes = if (backgroundAlwaysDark) {
        ColorIds.actionTintOnDark
    } else {
        ColorIds.actionTint
    }
    // Color.Unspecified makes Icon draw the painter with no tint.
    val invertTintColor = Color.Unspecified
    // Clipping comes before the click modifiers, so the press indication is bounded by the 4dp
    // rounded corners.
    val roundedModifier = Modifier.clip(RoundedCornerShape(4.dp))
    // Long press is wired only when the template is enabled, holder.second is set and the count is
    // visible; otherwise a plain click still reports false. In both branches holder.first is the
    // enabled argument, and false also sets alpha to 0.5, so the button looks dimmed and ignores
    // taps.
    Row(
        modifier = (if (state.isEnabled && holder.second && !invisible) roundedModifier.combinedClickable(
            holder.first,
            onLongClick = { onClick?.invoke(state.type, true) },
            onClick = { onClick?.invoke(state.type, false) }
        ) else roundedModifier.clickable(holder.first) {
            onClick?.invoke(
                state.type,
                false
            )
        })
            .alpha(if (holder.first) 1f else 0.5f)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // The label from stringResource(state.count) is the icon's content description for
        // accessibility services.
        Icon(
            painterResource(icon),
            stringResource(state.count),
            tint = if ((state.isSelected && holder.flag) && !state.visible) invertTintColor else colorResource(tintRes)
        )

        if (state.countDisplay != CountViewState.CountDisplay.ALWAYS_GONE) {
            // The text alpha is 0 when hidden, 0.5 when holder.first is false, and 1 otherwise.
            // The Row's own 0.5 alpha multiplies with it, so a disabled count shows at 0.25.
            androidx.compose.material.Text(
                AvatarDrawables.formatCount(count),
                modifier = Modifier
                    .width(48.dp)
                    .padding(start = 8.dp)
                    .alpha(if (invisible) 0f else (if (!holder.first) 0.5f else 1f)),
                color = colorResource(tintRes),
                fontSize = 12.textDp,
            )
        }

    }
}

/**
 * Lays out the buttons in a fixed order, and every button reports to onCoreActionClick.
 */
@Composable
fun CoreActionsBar(
    coreActionStates: SocialStates,
    centerAllActions: Boolean = false,
    backgroundAlwaysDark: Boolean = false,
    onCoreActionClick: ((SocialActionType, Boolean) -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoreActionButton(
            if (coreActionStates.selectedStyle == ServiceType.MASTODON) {
                mastodonLikeState
            } else {
                likeState
            },
            coreActionStates.likeState,
            backgroundAlwaysDark = backgroundAlwaysDark,
            onCoreActionClick
        )
        // Weighted spacers take all free width, pushing the outer buttons to the edges and leaving
        // SpaceEvenly nothing to share. With centerAllActions they are skipped, and SpaceEvenly
        // spaces the buttons.
        if (!centerAllActions) {
            Spacer(modifier = Modifier.weight(1f))
        }
        CoreActionButton(
            commentState,
            coreActionStates.commentState,
            backgroundAlwaysDark = backgroundAlwaysDark,
            onCoreActionClick
        )
        if (!centerAllActions) {
            Spacer(modifier = Modifier.weight(1f))
        }
        CoreActionButton(
            flipState,
            coreActionStates.flipState,
            backgroundAlwaysDark = backgroundAlwaysDark,
            onCoreActionClick
        )
        if (!centerAllActions) {
            Spacer(modifier = Modifier.weight(1f))
        }
        // The fourth slot shows repost for EXTERNAL, boost for MASTODON, and share for any other
        // style, which here means FLIPBOARD.
        when (coreActionStates.selectedStyle) {
            ServiceType.EXTERNAL -> {
                CoreActionButton(
                    externalRepostState,
                    coreActionStates.externalRepostState,
                    backgroundAlwaysDark = backgroundAlwaysDark,
                    onCoreActionClick
                )
            }

            ServiceType.MASTODON -> {
                CoreActionButton(
                    mastodonBoostState,
                    coreActionStates.mastodonBoostState,
                    backgroundAlwaysDark = backgroundAlwaysDark,
                    onCoreActionClick
                )
            }

            else -> {
                CoreActionButton(
                    shareState,
                    coreActionStates.shareState,
                    backgroundAlwaysDark = backgroundAlwaysDark,
                    onCoreActionClick
                )
            }
        }

    }
}
