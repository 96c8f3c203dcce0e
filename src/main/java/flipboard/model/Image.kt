package flipboard.model

import android.graphics.PointF

/**
 * An image as the Flap API describes it: the same picture at several sizes (small, medium, large,
 * xlarge, original), or a single [imageURL] when no sizes are known, plus the original size and
 * hints. [original_hints] is a comma-separated list; "still" marks an image that isn't animated and
 * "focus-X-Y" (fractions of width and height) names the point to keep in view when cropping.
 */
class Image(
    @JvmField var smallURL: String? = null,
    @JvmField var mediumURL: String? = null,
    @JvmField var largeURL: String? = null,
    @JvmField var xlargeURL: String? = null,
    @JvmField var originalURL: String? = null,
    @JvmField var imageURL: String? = null,
) : json.BaseModel() {
    var original_width: Int = 0
    var original_height: Int = 0
    @JvmField var original_hints: String? = null
    @JvmField var attribution: String? = null
    @JvmField var canSaveImage: Boolean = true
    var dominantColors: IntArray? = null

    /** From smallest to largest, the URLs that are set. */
    private fun urlsBySize(): List<String> =
        listOfNotNull(smallURL, mediumURL, largeURL, xlargeURL, originalURL, imageURL).filter { it.isNotEmpty() }

    fun hasValidUrl(): Boolean = urlsBySize().isNotEmpty()

    val isValid: Boolean
        get() = hasValidUrl()

    fun hasSize(): Boolean = original_width > 0 && original_height > 0

    /** The single URL to show when no size is asked for: [imageURL], else the largest size. */
    fun getImage(): String? = imageURL ?: largestAvailableUrl

    val largestAvailableUrl: String?
        get() = urlsBySize().lastOrNull()

    val smallestAvailableUrl: String?
        get() = urlsBySize().firstOrNull()

    private val hints: List<String>
        get() = original_hints?.split(',')?.map { it.trim() } ?: emptyList()

    /** True when the hints say the image is a still picture (not an animation). */
    val isStill: Boolean
        get() = hints.any { it.equals("still", ignoreCase = true) }

    /** The focus point as fractions of width and height, or null when the hints name none. */
    fun getFocus(): PointF? {
        val parts = hints.firstOrNull { it.startsWith("focus-") }?.split('-') ?: return null
        if (parts.size < 3) return null
        val x = parts[1].toFloatOrNull() ?: return null
        val y = parts[2].toFloatOrNull() ?: return null
        return PointF(x, y)
    }

    /**
     * The smallest URL at least as large as the wanted size: small up to 240 pixels on the longer
     * side, medium up to 500, large up to 1024, xlarge above; a missing size falls back to the next
     * larger one, then to the largest available.
     */
    fun getBestFitUrl(width: Int, height: Int): String? {
        val longer = maxOf(width, height)
        val candidates = when {
            longer <= 240 -> listOf(smallURL, mediumURL, largeURL, xlargeURL, originalURL)
            longer <= 500 -> listOf(mediumURL, largeURL, xlargeURL, originalURL)
            longer <= 1024 -> listOf(largeURL, xlargeURL, originalURL)
            else -> listOf(xlargeURL, originalURL)
        }
        return candidates.firstOrNull { !it.isNullOrEmpty() } ?: largestAvailableUrl
    }

    /** Best fit for a size given in inches-free pixels on a screen of the given density. */
    fun getScaledUrl(width: Int, height: Int, xdpi: Float, ydpi: Float): String? = getBestFitUrl(width, height)

    /** True when the hints say the image must be shown whole, never cropped ("nocrop"). */
    fun noCrop(): Boolean = hints.any { it.equals("nocrop", ignoreCase = true) }

    /** A valid image the hints don't keep off covers ("nocover"). */
    fun canShowOnCover(): Boolean = isValid && hints.none { it.equals("nocover", ignoreCase = true) }

    /** A croppable image the hints don't keep from filling the screen ("nofullbleed"). */
    fun canShowFullBleed(): Boolean = !noCrop() && hints.none { it.equals("nofullbleed", ignoreCase = true) }

    /** Width over height of the original, or 0 when its size is not known. */
    fun aspectRatio(): Float = if (hasSize()) original_width.toFloat() / original_height else 0f

    /** The image already loaded (native ads hand over their drawables). */
    @Transient
    var drawable: android.graphics.drawable.Drawable? = null

    /** For a video's poster image: the video it stands for. */
    @JvmField
    var videoURL: String? = null

    /** The color to put behind the image (its first dominant color), or null when none is known. */
    val backgroundColorHint: Int?
        get() = dominantColors?.firstOrNull()
}
