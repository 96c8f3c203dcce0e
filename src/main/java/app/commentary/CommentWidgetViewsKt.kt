/*
 * Compose pieces for a comment widget: a padded count label, new-comment and reply icon buttons
 * that only forward their click, and an overflow button that opens a dropdown of actions. The
 * overflow button keeps its own expanded flag in remembered state. Tapping the icon sets the flag,
 * while a dismiss or an item pick clears it, and a pick first calls that option's action with the
 * given commentary, which may be null. Each item's label is a string resource chosen by
 * getLabelRes from the option's type.
 */
package app.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.theme.FLColors
import res.IconIds
import resources.TagResources
import app.ui.button.FLIconButtonResource
import app.ui.textview.TagTextStyles
import com.flipboard.data.models.Commentary

@Composable
fun ItemCountsText(countDisplay: String) {
  Text(
    text = countDisplay,
    modifier = Modifier
      .fillMaxWidth()
      .background(colorResource(FLColors.surface))
      .padding(
        start = 16.dp,
        top = 16.dp,
        end = 16.dp,
        bottom = 8.dp
      ),
    color = colorResource(FLColors.textPrimary),
    style = TagTextStyles.Label.countText
  )
}

@Composable
fun MoreActionsOverflowButton(
  modifier: Modifier,
  tint: Color,
  commentary: Commentary?,
  overflowOptions: List<OverflowMenuOption>
) {
  // Remembered state, so the menu's open flag survives recomposition but starts closed whenever
  // the button enters the composition.
  val overflowExpanded = remember { mutableStateOf(false) }
  Box(
    modifier = modifier,
    contentAlignment = Alignment.Center
  ) {
    FLIconButtonResource(
      resourceId = IconIds.more,
      onClick = { overflowExpanded.setExpanded(true) },
      tint = tint
    )

    DropdownMenu(
      expanded = overflowExpanded.isOverflowExpanded(),
      onDismissRequest = { overflowExpanded.setExpanded(false) }
    ) {
      for (option in overflowOptions) {
        // The option's action runs before the menu closes, and it gets the commentary exactly as
        // passed, null included.
        DropdownMenuItem(
          onClick = {
            option.onAction(commentary)
            overflowExpanded.setExpanded(false)
          }
        ) {
          Text(
            text = stringResource(getLabelRes(option.optionType)),
            style = TagTextStyles.Label.menuItemText
          )
        }
      }
    }
  }
}

@Composable
fun NewCommentButton(
  modifier: Modifier,
  tint: Color = colorResource(FLColors.iconTint),
  onSelect: () -> Unit
) {
  FLIconButtonResource(
    resourceId = IconIds.newComment,
    onClick = onSelect,
    modifier = modifier,
    tint = tint
  )

}

@Composable
fun ReplyButton(
  modifier: Modifier,
  tint: Color,
  onSelect: () -> Unit
) {
  FLIconButtonResource(
    resourceId = IconIds.reply,
    onClick = onSelect,
    modifier = modifier,
    tint = tint
  )
}

/**
 * The when is used as an expression and has no else branch, so a new OverflowOptionType value
 * fails to compile until it is given a label here.
 */
fun getLabelRes(type: OverflowOptionType): Int {
  return when (type) {
    OverflowOptionType.COPY -> TagResources.copyLabel
    OverflowOptionType.BLOCK -> TagResources.block
    OverflowOptionType.REPORT -> TagResources.report
    OverflowOptionType.MUTE -> TagResources.mute
    OverflowOptionType.REMOVE -> TagResources.remove
  }
}

/**
 * These helpers only read or write the state's value, so the flag's reads and writes in the
 * overflow button have names.
 */
private fun MutableState<Boolean>.isOverflowExpanded(): Boolean = this.value
private fun MutableState<Boolean>.setExpanded(expanded: Boolean) {
  this.value = expanded
}
