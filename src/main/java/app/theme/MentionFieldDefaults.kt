package app.theme

import androidx.compose.material.ContentAlpha
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import res.R

/**
 * Colors of the text fields that take @mentions (comment and flip composers): no background and no
 * indicator line, so the field blends into the composer around it.
 */
object MentionFieldDefaults {
    @Composable
    fun textFieldColors(): TextFieldColors {
        val textColor = colorResource(R.color.primary_text)
        val secondaryColor = colorResource(R.color.secondary_text)
        return TextFieldDefaults.textFieldColors(
            textColor = textColor,
            disabledTextColor = textColor.copy(alpha = ContentAlpha.disabled),
            backgroundColor = Color.Transparent,
            cursorColor = colorResource(R.color.accent),
            errorCursorColor = colorResource(R.color.error),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
            errorIndicatorColor = colorResource(R.color.error),
            placeholderColor = secondaryColor,
            disabledPlaceholderColor = secondaryColor.copy(alpha = ContentAlpha.disabled),
        )
    }
}
