package app.ui.textview

import androidx.compose.ui.text.font.FontFamily

/**
 * Font families of the design system. The app ships no font files, so text uses the platform
 * sans-serif family.
 */
object Fonts {
    val fontFamily: FontFamily = FontFamily.SansSerif
}
