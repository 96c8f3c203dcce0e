package app.feed

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View
import androidx.annotation.ColorInt
import app.startup.TypefaceSpan2
import com.flipboard.data.models.ValidSectionLink
import dk.StringFormatter
import flipboard.model.FeedItem

/**
 * The item's author name in the given color, font and text size (px), or null when the item has
 * no author name.
 */
fun formatByline(
    feedItem: FeedItem,
    context: Context,
    @ColorInt authorTextColor: Int,
    authorFont: Typeface?,
    singleSize: Int?
): CharSequence? {
    val name = feedItem.authorDisplayName ?: return null
    val text = SpannableString(name)
    text.setSpan(ForegroundColorSpan(authorTextColor), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    if (authorFont != null) {
        text.setSpan(TypefaceSpan2(authorFont), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (singleSize != null) {
        text.setSpan(AbsoluteSizeSpan(singleSize), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return text
}

/**
 * The kicker text with its HTML applied: bold runs get boldColor, and each link becomes a click
 * that hands the linked section (the link target as its remote id) to clickHandler.
 */
fun formatAndLinkifyText(
    text: String,
    @ColorInt boldColor: Int,
    clickHandler: (ValidSectionLink) -> Unit
): CharSequence {
    val result = SpannableStringBuilder(StringFormatter.fromHtml(text))
    result.getSpans(0, result.length, StyleSpan::class.java)
        .filter { it.style and Typeface.BOLD != 0 }
        .forEach {
            result.setSpan(ForegroundColorSpan(boldColor), result.getSpanStart(it), result.getSpanEnd(it), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    result.getSpans(0, result.length, URLSpan::class.java).forEach { urlSpan ->
        val start = result.getSpanStart(urlSpan)
        val end = result.getSpanEnd(urlSpan)
        result.removeSpan(urlSpan)
        val link = ValidSectionLink(remoteid = urlSpan.url, title = result.subSequence(start, end).toString())
        result.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                clickHandler(link)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = boldColor
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return result
}
