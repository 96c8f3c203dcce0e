package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import coil.load
import res.DrawableIds
import res.IconIds

/**
 * Small badge on an avatar telling how the item got there: a fixed icon per [Type], or a service
 * icon loaded from a url.
 */
class AttributionBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    enum class Type(val iconRes: Int) {
        ADD(DrawableIds.flip),
        LIKE(DrawableIds.like),
        COMMENT(IconIds.comment)
    }

    var attribution: Type? = null
        set(value) {
            field = value
            if (value == null) {
                setImageDrawable(null)
            } else {
                setImageResource(value.iconRes)
            }
        }

    fun setBadgeUrl(url: String?) {
        load(url)
    }
}
