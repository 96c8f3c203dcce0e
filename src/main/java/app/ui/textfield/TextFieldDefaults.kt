/*
 * Builds Compose TextFieldColors from one text color: focused parts use it at full strength,
 * unfocused labels and indicators use medium alpha, disabled parts use disabled alpha, and error
 * parts use R.color.error. The two tertiary properties pass R.color.text_tertiary into the two
 * builders. Their getters are composable because colorResource needs a composition, and each read
 * builds a new colors object.
 */
package app.ui.textfield

import androidx.compose.material.ContentAlpha
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import app.ui.R

object FLTextFieldDefaults {
    /**
     * Filled-style colors: background stays at the library default, and the placeholder uses the
     * full text color even when unfocused.
     */
    @Composable
    fun getColors(textColor: Color): TextFieldColors = TextFieldDefaults.textFieldColors(
        textColor = textColor,
        cursorColor = textColor,
        errorCursorColor = colorResource(R.color.error),
        focusedIndicatorColor = textColor,
        unfocusedIndicatorColor = textColor.copy(alpha = ContentAlpha.medium),
        disabledIndicatorColor = textColor.copy(alpha = ContentAlpha.disabled),
        errorIndicatorColor = colorResource(R.color.error),
        focusedLabelColor = textColor,
        unfocusedLabelColor = textColor.copy(alpha = ContentAlpha.medium),
        disabledLabelColor = textColor.copy(alpha = ContentAlpha.disabled),
        errorLabelColor = colorResource(R.color.error),
        placeholderColor = textColor,
        disabledPlaceholderColor = textColor.copy(alpha = ContentAlpha.disabled),
    )

    // Background and all border lines are transparent
    @Composable
    fun getColorsNoLineDecoration(textColor: Color): TextFieldColors = TextFieldDefaults.outlinedTextFieldColors(
        textColor = textColor,
        backgroundColor = Color.Transparent,
        cursorColor = textColor,
        errorCursorColor = colorResource(R.color.error),
        focusedBorderColor = Color.Transparent,
        unfocusedBorderColor = Color.Transparent,
        disabledBorderColor = Color.Transparent,
        focusedLabelColor = textColor,
        unfocusedLabelColor = textColor.copy(alpha = ContentAlpha.medium),
        disabledLabelColor = textColor.copy(alpha = ContentAlpha.disabled),
        errorLabelColor = colorResource(R.color.error),
        placeholderColor = textColor,
        disabledPlaceholderColor = textColor.copy(alpha = ContentAlpha.disabled),
    )

    val colorsTertiary: TextFieldColors
        @Composable get() = getColors(colorResource(R.color.text_tertiary))

    /**
     * Built from outlinedTextFieldColors, unlike colorsTertiary, so it sets border colors rather
     * than indicator colors.
     */
    val colorsTertiaryTextField: TextFieldColors
        @Composable get() = getColorsNoLineDecoration(colorResource(R.color.text_tertiary))
}
