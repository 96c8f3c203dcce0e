/*
 * Draws a small label tag: a colored box holding an optional tinted icon and uppercase text, all
 * taken from a TagViewState. PinnedItemTagView is a preset that uses the pinned-item text and icon
 * with the default colors.
 */
package ui.tag

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ui.textview.TagTextStyles
import res.IconIds
import resources.TagResources

@Composable
fun PinnedItemTagView(modifier: Modifier = Modifier) {
    TagView(
        modifier = modifier,
        state = TagViewState(
            textResId = TagResources.pinnedItem,
            iconResId = IconIds.pinnedItem,
        ),
    )
}

@Composable
fun TagView(modifier: Modifier = Modifier, state: TagViewState) {
    val backgroundColor = colorResource(state.backgroundColorResId)
    // The text color also tints the icon, so icon and label always match.
    val textColor = colorResource(state.textColorResId)

    Box(
        modifier = modifier.background(backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        val hasIcon = state.iconResId != null

        Row(
            modifier = Modifier.padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (hasIcon) {
                Icon(
                    painter = painterResource(state.iconResId!!),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = textColor,
                )
            }

            // Start padding drops to 2dp after an icon so the text sits close to it; without an
            // icon it matches the 4dp end padding.
            Text(
                text = stringResource(state.textResId).uppercase(),
                modifier = Modifier.padding(start = if (hasIcon) 2.dp else 4.dp, end = 4.dp),
                color = textColor,
                style = TagTextStyles.Tag.label
            )
        }
    }
}
