package dk

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Colour helpers (also imported as util/app.util/extensions/toolbox/... ColorUtils). Colour ids
 * may be colour resources or theme attributes, as with [util.resolveColor].
 */
object ColorUtils {
    @JvmStatic
    fun getThemeColor(context: Context, id: Int): Int = util.resolveColor(context, id)

    @JvmStatic
    fun getColor(context: Context, id: Int): Int = util.resolveColor(context, id)

    /** A filter that paints the drawable's shape in [color] (SRC_IN). */
    @JvmStatic
    fun createColorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    @JvmStatic
    fun createColorFilter(context: Context, id: Int): ColorFilter = createColorFilter(util.resolveColor(context, id))

    @JvmStatic
    fun colorFilter(color: Int): ColorFilter = createColorFilter(color)

    @JvmStatic
    fun colorFilter(context: Context, id: Int): ColorFilter = createColorFilter(context, id)

    @JvmStatic
    fun fromInt(color: Int): ColorFilter = createColorFilter(color)

    /** A tinted copy of [drawable]; the original, which may be shared, is left alone. */
    @JvmStatic
    fun tint(drawable: Drawable, color: Int): Drawable {
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(wrapped, color)
        return wrapped
    }

    @JvmStatic
    fun withTint(drawable: Drawable, color: Int): Drawable = tint(drawable, color)

    /**
     * Parses a colour written as "#RRGGBB" / "#AARRGGBB" or the same without the "#" (as the
     * server sends them).
     */
    @JvmStatic
    fun parseColor(value: String): Int {
        val trimmed = value.trim()
        return Color.parseColor(if (trimmed.startsWith("#")) trimmed else "#$trimmed")
    }

    @JvmField
    val tintHelper: TintHelper = TintHelper()

    /** Applies a tint to drawables (reached as ColorUtils.tintHelper). */
    class TintHelper {
        fun applyTint(drawable: Drawable, color: Int): Drawable = tint(drawable, color)
    }
}
