package flipboard.gui.section

import kotlin.math.ln
import kotlin.math.pow

/**
 * Display helpers for section items: counts, titles and attribution text.
 */
object AvatarDrawables {

    /** Abbreviates with k/M/G: 1500 gives "1.5k", 2000 gives "2k", 123456 gives "123k". */
    @JvmStatic
    fun formatCount(count: Int): String {
        if (count < 1000) {
            return count.toString()
        }
        val exp = (ln(count.toDouble()) / ln(1000.0)).toInt()
        val value = count / 1000.0.pow(exp)
        val digits = if (value < 100 && Math.rint(value * 10) % 10 != 0.0) 1 else 0
        return String.format("%.${digits}f%c", value, "kMGTPE"[exp - 1])
    }

    /** The item's title without HTML, or its text when it has no title. */
    @JvmStatic
    fun getItemTitle(item: flipboard.model.FeedItem): String? = item.strippedTitle ?: item.plainText
}
