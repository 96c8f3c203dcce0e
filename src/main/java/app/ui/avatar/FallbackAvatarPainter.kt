/*
 * Paints a placeholder avatar: a circle filled with a color chosen from the display name's hash,
 * with the name's first character uppercased, in bold, and centered on it. The companion factory
 * turns the Dp size into whole pixels, gets a text measurer, and remembers one painter per name
 * and pixel size, so recompositions reuse it until either changes.
 */
package app.ui.avatar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import palette.AvatarColors

internal class FallbackAvatarPainter(
    private val userDisplayName: String,
    private val size: Float,
    private val textMeasurer: TextMeasurer,
) : Painter() {
    /**
     * Reports a square of the pixel size given at construction, while drawing uses the DrawScope's
     * actual size.
     */
    override val intrinsicSize get() = Size(size, size)

    override fun DrawScope.onDraw() {
        drawCircle(Color(AvatarColors.colorFor(userDisplayName.hashCode())))
        // An empty name gives an empty string here, so no letter appears on the circle.
        val letter = userDisplayName.take(1).uppercase()
        val textLayout = textMeasurer.measure(
            AnnotatedString(letter),
            TextStyle(
                color = Color.Unspecified,
                fontWeight = FontWeight.Bold,
                fontStyle = FontStyle.Normal,
                fontFamily = FontFamily.Default,
            ),
        )
        // Center the letter within the drawing area
        val xOffset = (size.width - textLayout.size.width) / 2
        // For a 96 by 96 area and a 20 by 30 text layout, the letter's top-left lands at 38, 33.
        val yOffset = (size.height - textLayout.size.height) / 2
        drawText(
            textLayoutResult = textLayout,
            topLeft = Offset(xOffset, yOffset),
        )
    }

    companion object {
        @Composable
        fun create(userDisplayName: String, size: Dp): Painter {
            // Truncates to whole pixels, so 40 dp at density 2.625 becomes 105.
            val sizePx = LocalDensity.current.run { size.toPx() }.toInt()
            val textMeasurer = rememberTextMeasurer()
            // Keyed on the name and pixel size; the text measurer is not a key.
            val painter by remember(userDisplayName, sizePx) {
                mutableStateOf(
                    FallbackAvatarPainter(
                        userDisplayName = userDisplayName,
                        size = sizePx.toFloat(),
                        textMeasurer = textMeasurer,
                    )
                )
            }
            return painter
        }
    }
}
