package app.util

import android.content.Context
import android.text.format.DateUtils

/**
 * Relative times ("5 minutes ago", "5 min. ago") for Flap dates, which count seconds since the
 * epoch.
 */
object DurationUtil {
    @JvmStatic
    fun format(timeSeconds: Long, context: Context, abbreviated: Boolean): String {
        val flags = if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0
        return DateUtils.getRelativeTimeSpanString(
            timeSeconds * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags
        ).toString()
    }

    @JvmStatic
    fun formatTimestamp(timeSeconds: Long, context: Context, abbreviated: Boolean): String =
        format(timeSeconds, context, abbreviated)

    /** The date alone, e.g. "March 3" (with the year when it isn't this year). */
    @JvmStatic
    fun formatDate(timeSeconds: Long, context: Context): String =
        DateUtils.formatDateTime(context, timeSeconds * 1000, DateUtils.FORMAT_SHOW_DATE)
}

fun formatRelativeTime(timeSeconds: Long, context: Context, abbreviated: Boolean): String =
    DurationUtil.format(timeSeconds, context, abbreviated)
