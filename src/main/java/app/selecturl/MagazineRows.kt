/*
 * Small pieces of the magazine picker: a label for each sort option, a setter for a dropdown's
 * open state, the "create new magazine" row and the row for one magazine. Both rows use 12 dp
 * padding and 24 dp icons tinted with FLColors.iconTint, and accept clicks only when enabled.
 * Clicks go back through the callbacks, and the only state these functions change is the
 * MutableState given to invokeSetExpandedState.
 */
package app.selecturl

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.icons.FLDrawables
import app.theme.FLColors
import app.ui.textview.TagTextStyles
import com.flipboard.data.models.Magazine
import com.flipboard.flip_compose.viewmodel.MagazinePickerViewModel
import res.R

/** The label of a sort option in the magazine list's sort menu. */
@Composable
internal fun getSortTypeLabel(type: MagazinePickerViewModel.SortType): String = stringResource(
    when (type) {
        // The when is used as an expression over the enum, so it must cover every SortType. A new
        // sort type will not compile until it gets a label here.
        MagazinePickerViewModel.SortType.MY_ORDER -> R.string.magazine_sort_my_order
        MagazinePickerViewModel.SortType.MOST_RECENT -> R.string.magazine_sort_most_recent
        MagazinePickerViewModel.SortType.A_TO_Z -> R.string.magazine_sort_a_to_z
        MagazinePickerViewModel.SortType.Z_TO_A -> R.string.magazine_sort_z_to_a
    }
)

/** Opens or closes a dropdown held in [expanded]. */
internal fun invokeSetExpandedState(expanded: MutableState<Boolean>, value: Boolean) {
    // Writing the state recomposes its readers. In SelectMagazineScreen, true opens the sort
    // DropdownMenu and false closes it.
    expanded.value = value
}

/** The row at the top of the magazine list that starts a new magazine. */
@Composable
internal fun invokeNewMagazineItem(enabled: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the touch target and ripple cover the whole padded row,
    // not just its content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "",
            modifier = Modifier.size(24.dp),
            tint = colorResource(FLColors.iconTint)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = stringResource(R.string.create_new_magazine),
            style = TagTextStyles.Body.label
        )
    }
}

/** One magazine of the list: its title, with the selected indicator when it is [selected]. */
@Composable
internal fun invokeMagazineItem(
    selected: Boolean,
    magazine: Magazine,
    enabled: Boolean,
    onClick: (Magazine) -> Unit
) {
    // The click hands back this row's magazine, so a single callback can serve every row in the
    // list.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onClick(magazine) }
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title the space left after the indicator. A long title is cut to
        // one line with an ellipsis, so the indicator stays at the end.
        Text(
            text = magazine.title,
            modifier = Modifier.weight(1f),
            style = TagTextStyles.Body.regular,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Unselected rows draw no icon, and the weighted title then fills the whole row.
        if (selected) {
            Icon(
                painter = painterResource(FLDrawables.selectedIndicator),
                contentDescription = "",
                modifier = Modifier.size(24.dp),
                tint = colorResource(FLColors.iconTint)
            )
        }
    }
}
