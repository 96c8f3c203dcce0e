/*
 * Wraps content in a MaterialTheme whose colors follow the system dark-mode setting, with default
 * Typography and small shapes rounded to 2 dp. AppDarkTheme passes the dark palette for both
 * slots, so its content is dark whatever the system setting.
 */
package app.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
fun AppTheme(
    lightColors : Colors = ThemeColors.getDefaultLightColors(),
    darkColors : Colors = ThemeColors.getDefaultDarkColors(),
    content: @Composable () -> Unit
) {

    // Only the palette is switched. Typography and shapes stay the same in both modes.
    val colors = if (isSystemInDarkTheme()) darkColors else lightColors

    MaterialTheme(
        colors = colors,
        typography = Typography(),
        shapes = MaterialTheme.shapes.copy(small = RoundedCornerShape(2.dp)),
        content = content
    )
}

@Composable
fun AppDarkTheme(
    content: @Composable () -> Unit
) {
    AppTheme(
        ThemeColors.getDefaultDarkColors(),
        ThemeColors.getDefaultDarkColors(),
        content
    )
}
