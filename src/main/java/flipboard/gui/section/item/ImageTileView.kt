/*
 * Builds an image tile by inflating its layout into itself and passing the image, title and two
 * subtitle views to fields declared in SuggestedTileView.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import flipboard.gui.FLMediaView

import res.LayoutIds
import res.ViewIds

class ImageTileView constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : SuggestedTileView(context, attrs, defStyleAttr) {

    init {
        // Inflation comes first because the lookups below find these children only once the layout
        // is attached to this view.
        View.inflate(context, LayoutIds.image_tile, this)
        imageView = findViewById<FLMediaView>(ViewIds.tile_image_view)
        titleView = findViewById<TextView>(ViewIds.tile_title_view)
        primarySubTitleView = findViewById<TextView>(ViewIds.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById<TextView>(ViewIds.tile_secondary_subtitle_view)
    }
}
