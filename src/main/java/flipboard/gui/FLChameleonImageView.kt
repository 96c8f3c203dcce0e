package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat

/**
 * Image view whose icon takes the color it is given (a "chameleon" icon), so one drawable serves
 * every theme.
 */
open class FLChameleonImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Tints the image with [color] in every state.
     */
    fun setDefaultColor(color: Int) {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
    }

    /** Tints the image with the color resource [colorRes] in every state. */
    fun setDefaultColorResource(colorRes: Int) {
        setDefaultColor(androidx.core.content.ContextCompat.getColor(context, colorRes))
    }
}
