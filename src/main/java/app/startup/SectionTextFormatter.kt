/*
 * Builds user-facing text from string resources: a section label that can carry a clickable link,
 * a deduplicated "a · b"-style join, a read-more footer with the app title in bold, and a
 * time-of-day greeting with the current date in the default time zone and locale.
 */
package app.startup

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import androidx.annotation.StringRes
import com.flipboard.data.models.ValidSectionLink
import flipboard.service.FlipboardManager
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import ni.R

object SectionTextFormatter {
    fun buildSectionLabel(context: Context, validSectionLink: ValidSectionLink?, title: String?, subtitle: String?, color: Int, boldTypeface: Typeface?, isVideo: Boolean, videoAuthor: String?, onClickLink: (ValidSectionLink) -> Unit): CharSequence {
        // Video labels ignore title, subtitle and link, filling the accuracy message with the
        // author (empty if null) and the youtube string, then trimming it.
        return if (isVideo) {
            val youtube = context.getString(R.string.youtube)
            val accuracy = context.getString(R.string.accuracy_message, videoAuthor ?: "", youtube).trim()
            accuracy.toString()
        } else {
            // Null parts are dropped, so both null gives an empty string; only with a link does
            // the text pass through linkify with the colour, bold face and click handler.
            val joinedString = listOfNotNull(title, subtitle).joinToString(context.getString(R.string.dot_separator))
            if (validSectionLink == null) {
                joinedString
            } else {
                joinedString.linkify(listOf(validSectionLink), color, boldTypeface, clickHandler = onClickLink)
            }
        }
    }

    fun joinWithSeparator(context: Context, first: String?, second: String?): String {
        // The set drops a second part equal to the first after normalising, so "News" and "News"
        // yield just "News".
        return setOfNotNull(first?.normalizeText(), second?.normalizeText())
                .joinToString(context.getString(R.string.dot_separator))
                .normalizeText()
    }

    fun buildReadMoreFooter(context: Context): CharSequence {
        val readMoreText = context.getString(R.string.read_more_on_flipboard)
        val text = SpannableString.valueOf(readMoreText)
        val readMoreTextToChangeStyle = context.getString(R.string.flipboard_app_title)
        // The search ignores case and bolds only the first match; if the title is absent, the
        // footer is returned unstyled.
        val boldIndex = text.indexOf(readMoreTextToChangeStyle, ignoreCase = true)
        val boldStartIndex = boldIndex
        if (boldStartIndex != -1) {
            val boldEndIndex = boldStartIndex + readMoreTextToChangeStyle.length

            text.setSpan(TypefaceSpan2(FlipboardManager.instance.boldTypeface), boldStartIndex, boldEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    fun buildGreeting(context: Context): String {
        val myCalendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val hour = myCalendar.get(Calendar.HOUR_OF_DAY)
        @StringRes
        val greeting = if (hour in 4..11) {
            R.string.good_morning
        } else if (hour in 12..18) {
            R.string.good_afternoon
        } else {
            R.string.good_evening
        }
        // The second line is the long month name in the default locale, the day of month, a comma
        // and the year.
        return context.resources.getString(greeting) +
                "\n" +
                myCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) +
                " " +
                myCalendar[Calendar.DAY_OF_MONTH] +
                ", " +
                myCalendar[Calendar.YEAR]
    }
}
