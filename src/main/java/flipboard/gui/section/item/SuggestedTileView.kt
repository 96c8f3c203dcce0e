/*
 * Base ConstraintLayout for suggested tiles. It holds views and data that subclasses fill in, with
 * its init setting wrap-content width, match-parent height, a tile background, and clipping of
 * children to the background's outline.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import res.DrawableIds

abstract class SuggestedTileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0): ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Subclasses must assign these view fields before any read, or the read throws.
     */
    lateinit var titleView: TextView
    lateinit var primarySubTitleView: TextView
    lateinit var secondarySubTitleView: TextView
    lateinit var imageView: FLMediaView
    var suggestedSection: Section? = null
    var tileItem: FeedItem? = null

    init {
        layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        background = AppCompatResources.getDrawable(context, DrawableIds.suggested_tile_background)
        clipToOutline = true
    }
}
