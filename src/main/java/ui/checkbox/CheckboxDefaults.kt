/*
 * Supplies Material checkbox colors for a checkbox that is visible only when checked.
 */
package ui.checkbox

import androidx.compose.material.CheckboxColors
import androidx.compose.material.ContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import ui.core.CoreColors
import androidx.compose.material.CheckboxDefaults as MaterialCheckboxDefaults

object CheckboxDefaults {

    @Composable
    fun getColorsInvisibleUnchecked(): CheckboxColors {
        // The unchecked, disabled and disabled-indeterminate colors are all transparent, so an
        // unchecked or disabled box draws nothing. Copying with the disabled alpha keeps a fully
        // transparent color transparent.
        return MaterialCheckboxDefaults.colors(
            checkedColor = colorResource(CoreColors.checkboxChecked),
            uncheckedColor = colorResource(android.R.color.transparent),
            checkmarkColor = colorResource(CoreColors.checkboxCheckmark),
            disabledColor = colorResource(android.R.color.transparent).copy(alpha = ContentAlpha.disabled),
            disabledIndeterminateColor = colorResource(android.R.color.transparent).copy(alpha = ContentAlpha.disabled)
        )
    }
}
