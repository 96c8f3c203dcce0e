package flipboard.gui.section

import android.content.Context
import flipboard.model.FeedItem
import res.StringIds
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
     * A size x size circle in the name's avatar colour with the name's first letter, for users
     * without a profile image.
     */
    @JvmStatic
    fun createAvatarDrawable(context: android.content.Context, name: String?, size: Int): android.graphics.drawable.Drawable {
        val displayName = name.orEmpty()
        val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        paint.color = palette.AvatarColors.colorFor(displayName.hashCode())
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = android.graphics.Color.WHITE
        paint.textSize = size / 2f
        paint.textAlign = android.graphics.Paint.Align.CENTER
        paint.typeface = android.graphics.Typeface.DEFAULT_BOLD
        val baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(displayName.take(1).uppercase(), size / 2f, baseline, paint)
        return android.graphics.drawable.BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Loads the avatar at [url] into [mediaView] as a circle of width x height; until it arrives
     * (and when there is no url) a circle of [color] shows instead.
     */
    @JvmStatic
    fun loadAvatar(
        context: android.content.Context,
        name: String?,
        url: String?,
        mediaView: flipboard.gui.FLMediaView,
        width: Int,
        height: Int,
        color: Int,
    ) {
        val placeholder = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            setColor(color)
            setSize(width, height)
        }
        mediaView.setImageSize(width, height)
        if (url == null) {
            mediaView.setImageDrawable(placeholder)
            return
        }
        val request = coil.request.ImageRequest.Builder(context)
            .data(url)
            .size(width, height)
            .placeholder(placeholder)
            .error(placeholder)
            .transformations(coil.transform.CircleCropTransformation())
            .target(mediaView.getOrCreateImageView())
            .build()
        coil.Coil.imageLoader(context).enqueue(request)
    }

    /**
     * The label put before an item's excerpt: the item's topic, unless the section is that topic.
     */
    @JvmStatic
    fun getExcerptPrefix(section: flipboard.service.Section, item: FeedItem): String? =
        item.topicName?.takeUnless { it.equals(section.title, ignoreCase = true) }

    /**
     * The attribution line of an item, e.g. "The Verge • 5 minutes ago": the publisher (in
     * [publisherColor]) when [showPublisher], then the time since it was posted when [showTime];
     * [showAuthor] adds the author when it differs from the publisher.
     */
    @JvmStatic
    fun createAttributionText(
        context: Context,
        section: flipboard.service.Section,
        item: FeedItem,
        publisherColor: Int,
        showPublisher: Boolean,
        showTime: Boolean,
        showAuthor: Boolean
    ): CharSequence {
        val text = android.text.SpannableStringBuilder()
        val publisher = getPublisherName(item)
        if (showPublisher && !publisher.isNullOrEmpty()) {
            text.append(publisher, android.text.style.ForegroundColorSpan(publisherColor), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val author = item.authorDisplayName
        if (showAuthor && !author.isNullOrEmpty() && author != publisher) {
            if (text.isNotEmpty()) text.append(" • ")
            text.append(author)
        }
        if (showTime && item.dateCreated > 0) {
            if (text.isNotEmpty()) text.append(" • ")
            text.append(app.util.DurationUtil.format(item.dateCreated, context, true))
        }
        return text
    }

    /** The line under an item's title: its author, or else the site it comes from. */
    @JvmStatic
    fun getSubtitle(item: FeedItem): String? =
        item.authorDisplayName?.takeIf { it.isNotEmpty() } ?: util.HtmlUtils.getDisplayHost(item.sourceURL)

    /** A title for an item that has none: its plain text, or else its excerpt. */
    @JvmStatic
    fun getFallbackTitle(item: FeedItem): String? =
        item.plainText?.takeIf { it.isNotEmpty() } ?: item.strippedExcerptText

    /**
     * A blurred copy of [source] (a box blur over a scaled-down copy, so large radii stay cheap),
     * or null when the bitmap can't be made.
     */
    @JvmStatic
    fun blurBitmap(context: Context, source: android.graphics.Bitmap, radius: Int): android.graphics.Bitmap? {
        if (source.width <= 0 || source.height <= 0) return null
        // Scaling down by the radius (at most 1/25) does most of the blurring.
        val scale = (radius / 10).coerceIn(1, 25)
        val small = android.graphics.Bitmap.createScaledBitmap(source, maxOf(1, source.width / scale), maxOf(1, source.height / scale), true)
        val width = small.width
        val height = small.height
        val pixels = IntArray(width * height)
        small.getPixels(pixels, 0, width, 0, 0, width, height)
        val r = 2
        val out = IntArray(pixels.size)
        for (y in 0 until height) {
            for (x in 0 until width) {
                var a = 0; var red = 0; var green = 0; var blue = 0; var n = 0
                for (dy in -r..r) {
                    val yy = (y + dy).coerceIn(0, height - 1)
                    for (dx in -r..r) {
                        val c = pixels[yy * width + (x + dx).coerceIn(0, width - 1)]
                        a += c ushr 24; red += (c shr 16) and 0xFF; green += (c shr 8) and 0xFF; blue += c and 0xFF; n++
                    }
                }
                out[y * width + x] = ((a / n) shl 24) or ((red / n) shl 16) or ((green / n) shl 8) or (blue / n)
            }
        }
        return android.graphics.Bitmap.createBitmap(out, width, height, android.graphics.Bitmap.Config.ARGB_8888)
    }

    /** "1.2K followers" from a count the server already formatted. */
    @JvmStatic
    fun followerCountText(context: Context, count: String): String =
        context.getString(StringIds.followers_count_format, count)
}
