package flipboard.gui.section

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import flipboard.model.FeedItem
import res.StringIds
import kotlin.math.abs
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

    /** "1.2k followers" and the like. */
    @JvmStatic
    fun getHumanReadableFollowerCount(context: Context, count: Long): String =
        context.getString(StringIds.followers_count_format, formatCount(count.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()))

    /** The publisher shown for an item: its author, or else the domain it comes from. */
    @JvmStatic
    fun getPublisherName(item: FeedItem): String? = item.authorDisplayName ?: item.sourceDomain

    /**
     * A round avatar of [size] pixels showing the first letter of [name] on a colour picked from
     * the name, for people without an avatar image.
     */
    @JvmStatic
    fun createAvatarDrawable(context: Context, name: String?, size: Int): Drawable {
        val side = size.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = AVATAR_COLORS[abs((name ?: "").hashCode() % AVATAR_COLORS.size)]
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint)
        val initial = name?.trim()?.firstOrNull()?.uppercaseChar()
        if (initial != null) {
            paint.color = Color.WHITE
            paint.textSize = side / 2f
            paint.textAlign = Paint.Align.CENTER
            val baseline = side / 2f - (paint.descent() + paint.ascent()) / 2f
            canvas.drawText(initial.toString(), side / 2f, baseline, paint)
        }
        return BitmapDrawable(context.resources, bitmap)
    }

    private val AVATAR_COLORS = intArrayOf(
        Color.rgb(0xE1, 0x28, 0x28),
        Color.rgb(0x21, 0x96, 0xF3),
        Color.rgb(0x4C, 0xAF, 0x50),
        Color.rgb(0xFF, 0x98, 0x00),
        Color.rgb(0x9C, 0x27, 0xB0)
    )
}
