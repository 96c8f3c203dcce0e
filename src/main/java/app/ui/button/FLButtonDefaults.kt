/*
 * Supplies the app's Material button color sets, read from theme color resources during
 * composition. Each getter is @Composable because colorResource needs a composition context, so
 * these values can only be read from composable code. The four sets cover filled, outlined, text
 * and unselected buttons.
 */
package app.ui.button

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import app.theme.FLColors

object FLButtonDefaults {

    val filledButtonColors: ButtonColors
        @Composable
        get() {
            val backgroundColor = colorResource(FLColors.primary)
            val contentColor = colorResource(FLColors.onPrimary)
            // Disabled colors reuse the enabled resources with alpha set to ContentAlpha.disabled, so a
            // theme color change also updates the disabled state.
            return ButtonDefaults.buttonColors(
                backgroundColor = backgroundColor,
                contentColor = contentColor,
                disabledBackgroundColor = colorResource(FLColors.primary).copy(alpha = ContentAlpha.disabled),
                disabledContentColor = colorResource(FLColors.onPrimary).copy(alpha = ContentAlpha.disabled)
            )
        }

    /**
     * The background is transparent and the content uses the primary color; only the content color
     * gets a disabled variant here.
     */
    val outlineButtonColors: ButtonColors
        @Composable
        get() {
            val borderColor = Color.Transparent
            val color = colorResource(FLColors.primary)
            return ButtonDefaults.outlinedButtonColors(
                backgroundColor = borderColor,
                contentColor = color,
                disabledContentColor = colorResource(FLColors.primary).copy(alpha = ContentAlpha.disabled)
            )
        }

    /**
     * Text buttons set only content colors, the primary color and its faded disabled form, and
     * leave backgrounds to the library defaults.
     */
    val textButtonColors: ButtonColors
        @Composable
        get() {
            val color = colorResource(FLColors.primary)
            return ButtonDefaults.textButtonColors(
                contentColor = color,
                disabledContentColor = colorResource(FLColors.primary).copy(alpha = ContentAlpha.disabled)
            )
        }

    /**
     * Mirrors the filled colors with surface and onSurface resources in place of primary and
     * onPrimary, including the alpha-faded disabled variants.
     */
    val unselectedButtonColors: ButtonColors
        @Composable
        get() {
            val backgroundColor = colorResource(FLColors.surface)
            val contentColor = colorResource(FLColors.onSurface)
            return ButtonDefaults.buttonColors(
                backgroundColor = backgroundColor,
                contentColor = contentColor,
                disabledBackgroundColor = colorResource(FLColors.surface).copy(alpha = ContentAlpha.disabled),
                disabledContentColor = colorResource(FLColors.onSurface).copy(alpha = ContentAlpha.disabled)
            )
        }

}
