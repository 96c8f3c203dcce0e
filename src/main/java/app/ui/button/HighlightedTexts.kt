package app.ui.button

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/**
 * Formatted strings whose arguments stand out in their own color.
 */
object HighlightedTexts {
    /**
     * Formats [formatRes] with [args] and draws every argument in [highlightColorRes]; the rest of
     * the text keeps the color of the surrounding Text.
     */
    @Composable
    fun format(@ColorRes highlightColorRes: Int, @StringRes formatRes: Int, vararg args: String): AnnotatedString {
        val text = stringResource(formatRes, *args)
        val highlight = SpanStyle(color = colorResource(highlightColorRes))
        return buildAnnotatedString {
            append(text)
            var searchFrom = 0
            for (arg in args) {
                if (arg.isEmpty()) continue
                val start = text.indexOf(arg, searchFrom)
                if (start < 0) continue
                addStyle(highlight, start, start + arg.length)
                searchFrom = start + arg.length
            }
        }
    }
}
