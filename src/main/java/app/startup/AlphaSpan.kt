/*
 * Text span that scales the alpha of the paint's current color by a fixed factor and keeps red,
 * green and blue unchanged.
 */
package app.startup

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

class AlphaSpan(private val alpha: Float) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(ds: TextPaint) {
        val color = ds.color
        val oldAlpha = ((color shr 24) and 0xFF)
        // With factor 0.5, an opaque alpha of 255 becomes 128, because 127.5 is rounded up.
        ds.color = Color.argb(
            (oldAlpha * alpha).roundToInt(),
            (color shr 16) and 0xFF,
            (color shr 8) and 0xFF,
            color and 0xFF)
    }
}
