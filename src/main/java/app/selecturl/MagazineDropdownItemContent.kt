/*
 * Draws one row of a sort-type dropdown: a 24 dp selection indicator when itemType equals
 * selectedType, then a 12 dp gap and the type's label from getSortTypeLabel. drawItem extends
 * RowScope, so it must be called inside a Row, and its own nested Row centres the icon and the
 * text vertically.
 */
package app.selecturl

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.icons.FLDrawables
import app.theme.FLColors
import com.flipboard.flip_compose.viewmodel.MagazinePickerViewModel

internal class MagazineDropdownItemContent(
    private val selectedType: MagazinePickerViewModel.SortType,
    private val itemType: MagazinePickerViewModel.SortType
) {
    @Composable
    fun RowScope.drawItem() {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (selectedType == itemType) {
                Icon(
                    painter = painterResource(FLDrawables.selectedIndicator),
                    contentDescription = "",
                    modifier = Modifier.size(24.dp),
                    tint = colorResource(FLColors.iconTint)
                )
            } else {
                // An empty 24 dp spacer takes the indicator's place, so the labels of selected and
                // unselected rows line up.
                Spacer(modifier = Modifier.width(24.dp))
            }
            Spacer(modifier = Modifier.width(12.dp))
            Text(getSortTypeLabel(itemType))
        }
    }
}
