/*
 * A square suggested tile whose layout depends on a styled attribute that constrains either height
 * or width. init reads that attribute, inflates the matching layout into this view, and assigns
 * the four views that SuggestedTileView uses.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import res.LayoutIds
import res.StyleableIds
import res.ViewIds

class StandardSquareTile @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SuggestedTileView(context, attrs, defStyleAttr) {

    private lateinit var dimensionConstraint: DimensionConstraint

    init {
        val arr = context.obtainStyledAttributes(attrs, StyleableIds.StandardSquareTile)
        // A missing attribute gives -1, so getOrNull yields null and the constraint defaults to
        // HEIGHT.
        val constraintInt = arr.getInt(StyleableIds.StandardSquareTile_dimensionConstrained, -1)
        dimensionConstraint =
            enumValues<DimensionConstraint>().getOrNull(constraintInt) ?: DimensionConstraint.HEIGHT
        arr.recycle()

        val layoutRes = when (dimensionConstraint) {
            DimensionConstraint.HEIGHT -> LayoutIds.standard_square_tile_height
            DimensionConstraint.WIDTH -> LayoutIds.standard_square_tile_width
        }

        // Inflating into this must come before the lookups below, or they would find no views.
        inflate(context, layoutRes, this)

        imageView = findViewById(ViewIds.tile_image_view)
        titleView = findViewById(ViewIds.tile_title_view)
        primarySubTitleView = findViewById(ViewIds.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(ViewIds.tile_secondary_subtitle_view)
    }
}
