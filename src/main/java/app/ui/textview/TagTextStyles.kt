/*
 * Builds every text style of the design system through the private style factory, which sets only
 * the Fonts family, size, weight, line height and letter spacing. The nested objects are
 * namespaces for callers, and several members hold equal values: Body.regular, Default.body,
 * Typography.body() and the top-level body() are all 14sp over 20sp. Members declared as val are
 * built once, when their object is first used; the functions build a new TextStyle on every call.
 */
package app.ui.textview

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Text styles of the design system, grouped by role. Colors are left unspecified so text takes the
 * content color of its surroundings unless the caller sets one.
 */
object TagTextStyles {

    /**
     * Weight defaults to normal, and line height and letter spacing stay Unspecified, so a caller
     * that passes only a size leaves those two metrics to whatever style this one is merged with.
     */
    private fun style(
        size: TextUnit,
        weight: FontWeight = FontWeight.Normal,
        lineHeight: TextUnit = TextUnit.Unspecified,
        letterSpacing: TextUnit = TextUnit.Unspecified,
    ): TextStyle = TextStyle(
        fontFamily = Fonts.fontFamily,
        fontSize = size,
        fontWeight = weight,
        lineHeight = lineHeight,
        letterSpacing = letterSpacing,
    )

    object Body {
        val regular: TextStyle = style(14.sp, lineHeight = 20.sp)
        // Returns the same instance as the regular property above rather than building a new
        // style.
        fun regular(): TextStyle = regular
        fun textStyle(): TextStyle = style(16.sp, lineHeight = 22.sp)
        val small: TextStyle = style(13.sp, lineHeight = 18.sp)
        val caption: TextStyle = style(12.sp, lineHeight = 16.sp)
        val label: TextStyle = style(14.sp, FontWeight.Medium, lineHeight = 20.sp)
        // Reads regular, which is declared earlier in this object; moving this line above it would
        // capture a value that is not yet initialized.
        val style: TextStyle = regular
        val input: TextStyle = style(16.sp, lineHeight = 22.sp)
    }

    object Title {
        val regular: TextStyle = style(16.sp, FontWeight.SemiBold, lineHeight = 22.sp)
        val small: TextStyle = style(14.sp, FontWeight.SemiBold, lineHeight = 20.sp)
        val medium: TextStyle = style(18.sp, FontWeight.SemiBold, lineHeight = 24.sp)
        val primary: TextStyle = style(16.sp, FontWeight.Bold, lineHeight = 22.sp)
        val style: TextStyle = style(20.sp, FontWeight.Bold, lineHeight = 26.sp)
        val input: TextStyle = style(22.sp, FontWeight.Bold, lineHeight = 28.sp)
    }

    object Header {
        val regular: TextStyle = style(20.sp, FontWeight.Bold, lineHeight = 26.sp)
    }

    object Heading {
        val small: TextStyle = style(14.sp, FontWeight.Bold, lineHeight = 20.sp)
        fun regular(): TextStyle = style(18.sp, FontWeight.Bold, lineHeight = 24.sp)
    }

    object Label {
        val small: TextStyle = style(12.sp, FontWeight.Medium, lineHeight = 16.sp)
        val large: TextStyle = style(16.sp, FontWeight.Medium, lineHeight = 22.sp)
        val countText: TextStyle = style(14.sp, FontWeight.SemiBold, lineHeight = 20.sp)
        val menuItemText: TextStyle = style(16.sp, lineHeight = 22.sp)
    }

    object Caption {
        val regular: TextStyle = style(12.sp, lineHeight = 16.sp)
        val secondary: TextStyle = style(12.sp, lineHeight = 16.sp)
        /**
         * The only caption with letter spacing, 1sp, on bold text; each call builds a new style.
         */
        fun emphasized(): TextStyle = style(12.sp, FontWeight.Bold, lineHeight = 16.sp, letterSpacing = 1.sp)
    }

    object Default {
        val smallTitle: TextStyle = style(14.sp, FontWeight.Bold, lineHeight = 20.sp)
        val mediumTitle: TextStyle = style(16.sp, FontWeight.Bold, lineHeight = 22.sp)
        val body: TextStyle = style(14.sp, lineHeight = 20.sp)
        fun get(): TextStyle = style(16.sp, lineHeight = 22.sp)
    }

    object DefaultTextStyles {
        fun buttonLabel(): TextStyle = style(14.sp, FontWeight.Medium, lineHeight = 20.sp)
    }

    object Menu {
        fun itemStyle(): TextStyle = style(16.sp, lineHeight = 22.sp)
    }

    object Primary {
        val authorName: TextStyle = style(15.sp, FontWeight.Bold, lineHeight = 20.sp)
    }

    object Secondary {
        val authorHandle: TextStyle = style(13.sp, lineHeight = 18.sp)
    }

    object Small {
        val byLine: TextStyle = style(12.sp, lineHeight = 16.sp)
    }

    object Tag {
        /**
         * The smallest style here, 10sp bold over 14sp, with 0.5sp letter spacing.
         */
        val label: TextStyle = style(10.sp, FontWeight.Bold, lineHeight = 14.sp, letterSpacing = 0.5.sp)
    }

    object Typography {
        fun body(): TextStyle = style(14.sp, lineHeight = 20.sp)
    }

    /**
     * Same values as Heading.regular(), 18sp bold over 24sp, built again on each call.
     */
    fun heading(): TextStyle = style(18.sp, FontWeight.Bold, lineHeight = 24.sp)

    fun body(): TextStyle = style(14.sp, lineHeight = 20.sp)
}
