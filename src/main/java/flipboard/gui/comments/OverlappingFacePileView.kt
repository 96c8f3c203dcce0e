package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import flipboard.gui.FLMediaView
import flipboard.gui.section.AvatarDrawables

/**
 * A row of round avatars, each one drawn partly over the one before it (a "face pile").
 */
class OverlappingFacePileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /** One face: the person's name and their avatar url (null shows a plain circle). */
    data class FaceItem(val name: String, val imageUrl: String?)

    private var avatarSize = 0

    init {
        orientation = HORIZONTAL
    }

    fun setAvatarSize(size: Int) {
        avatarSize = size
    }

    /** Shows one avatar per item, each overlapping the previous one by a third of its size. */
    fun setFacePileList(faces: List<FaceItem>) {
        removeAllViews()
        faces.forEachIndexed { index, face ->
            val mediaView = FLMediaView(context)
            val params = LayoutParams(avatarSize, avatarSize)
            if (index > 0) params.marginStart = -avatarSize / 3
            addView(mediaView, params)
            AvatarDrawables.loadAvatar(context, face.name, face.imageUrl, mediaView, avatarSize, avatarSize, Color.LTGRAY)
        }
    }
}
