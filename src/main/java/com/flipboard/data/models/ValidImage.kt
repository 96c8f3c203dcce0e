package com.flipboard.data.models

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable

/**
 * An image that has been checked to carry at least one URL: [url] is the full-size one, the other
 * sizes are kept when known. [width] and [height] are the original size (0 when unknown),
 * [colors] the dominant colours, [focalPoint] the point (fractions of width and height) to keep in
 * view when cropping, [animated] whether it is an animation rather than a still picture.
 */
data class ValidImage(
    val url: String,
    val smallUrl: String? = null,
    val mediumUrl: String? = null,
    val largeUrl: String? = null,
    val xlargeUrl: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val colors: IntArray? = null,
    val focalPoint: PointF? = null,
    val animated: Boolean = false,
    val attribution: String? = null,
) : Parcelable {

    fun hasSize(): Boolean = width > 0 && height > 0

    /** Width over height, or 0 when the size is unknown. */
    val aspectRatio: Float
        get() = if (hasSize()) width.toFloat() / height else 0f

    /**
     * The smallest URL at least as large as the wanted size: small up to 240 pixels on the longer
     * side, medium up to 500, large up to 1024, xlarge above; a missing size falls back to the next
     * larger one, then to [url].
     */
    fun getBestFitUrl(width: Int, height: Int): String {
        val longer = maxOf(width, height)
        val candidates = when {
            longer <= 240 -> listOf(smallUrl, mediumUrl, largeUrl, xlargeUrl)
            longer <= 500 -> listOf(mediumUrl, largeUrl, xlargeUrl)
            longer <= 1024 -> listOf(largeUrl, xlargeUrl)
            else -> listOf(xlargeUrl)
        }
        return candidates.firstOrNull { !it.isNullOrEmpty() } ?: url
    }

    /** Best fit for a size given in pixels on a screen of the given density. */
    fun getScaledUrl(width: Int, height: Int, xdpi: Float, ydpi: Float): String = getBestFitUrl(width, height)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ValidImage) return false
        return url == other.url && smallUrl == other.smallUrl && mediumUrl == other.mediumUrl &&
            largeUrl == other.largeUrl && xlargeUrl == other.xlargeUrl && width == other.width &&
            height == other.height && (colors?.contentEquals(other.colors) ?: (other.colors == null)) &&
            focalPoint == other.focalPoint && animated == other.animated && attribution == other.attribution
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + (smallUrl?.hashCode() ?: 0)
        result = 31 * result + (mediumUrl?.hashCode() ?: 0)
        result = 31 * result + (largeUrl?.hashCode() ?: 0)
        result = 31 * result + (xlargeUrl?.hashCode() ?: 0)
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + (colors?.contentHashCode() ?: 0)
        result = 31 * result + (focalPoint?.hashCode() ?: 0)
        result = 31 * result + animated.hashCode()
        result = 31 * result + (attribution?.hashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(url)
        out.writeString(smallUrl)
        out.writeString(mediumUrl)
        out.writeString(largeUrl)
        out.writeString(xlargeUrl)
        out.writeInt(width)
        out.writeInt(height)
        out.writeIntArray(colors)
        if (focalPoint == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeFloat(focalPoint.x)
            out.writeFloat(focalPoint.y)
        }
        out.writeInt(if (animated) 1 else 0)
        out.writeString(attribution)
    }

    companion object {
        /**
         * An image from the URLs known for it, or null when none is set. [url] is the full-size
         * one; without it the largest of the others stands in.
         */
        @JvmStatic
        fun create(smallUrl: String? = null, mediumUrl: String? = null, url: String? = null): ValidImage? {
            val full = listOf(url, mediumUrl, smallUrl).firstOrNull { !it.isNullOrEmpty() } ?: return null
            return ValidImage(full, smallUrl = smallUrl, mediumUrl = mediumUrl, largeUrl = url)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ValidImage> {
            override fun createFromParcel(parcel: Parcel): ValidImage = ValidImage(
                url = parcel.readString().orEmpty(),
                smallUrl = parcel.readString(),
                mediumUrl = parcel.readString(),
                largeUrl = parcel.readString(),
                xlargeUrl = parcel.readString(),
                width = parcel.readInt(),
                height = parcel.readInt(),
                colors = parcel.createIntArray(),
                focalPoint = if (parcel.readInt() != 0) PointF(parcel.readFloat(), parcel.readFloat()) else null,
                animated = parcel.readInt() != 0,
                attribution = parcel.readString(),
            )

            override fun newArray(size: Int): Array<ValidImage?> = arrayOfNulls(size)
        }
    }
}
