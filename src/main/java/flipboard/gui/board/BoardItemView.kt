/*
 * Lays out one board row: an image at the start edge, a title and icon above a personalize button
 * in the middle, and a reorder handle and remove button at the end edge. The children come from an
 * inflated layout. onMeasure reserves the fixed side widths first, and onLayout then places every
 * child through MarginViewGroup's layout helper, mirroring both sides for right-to-left.
 */
package flipboard.gui.board

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import util.getAttrColor
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import res.ColorRes2
import res.LayoutIds
import res.ViewIds
import kotlin.math.max

internal class BoardItemView(context: Context) : MarginViewGroup(context) {
    val itemImageView: ImageView by bindView(ViewIds.item_image)
    val titleTextView: TextView by bindView(ViewIds.title_text)
    val titleIconView: View by bindView(ViewIds.title_icon)
    val personalizeButton: View by bindView(ViewIds.personalize_button)
    val removeButton: ImageView by bindView(ViewIds.remove_button)
    val reorderHandleView: View by bindView(ViewIds.reorder_handle)

    init {
        View.inflate(this.context, LayoutIds.board_item, this)
        setBackgroundColor(this.context.getAttrColor(ColorRes2.background_color))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var right = right
        var left = left
        // Turns right into the row width; the start cursor then begins at that width in RTL and at
        // zero otherwise.
        right -= left
        val height = bottom - top
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        if (isRtl) {
            left = right
        } else {
            left = 0
        }

        val layoutHelper = MarginViewGroup.layoutHelper
        // The helper's return value is added to the start cursor, so the middle column begins
        // after the image.
        left += layoutHelper.layoutHorizontalReversed(itemImageView, left, 0, height, Gravity.CENTER_VERTICAL, isRtl)

        val titleHeight = MarginViewGroup.layoutHelper.getHeightWithMargins(titleTextView)
        val titleIconHeight = MarginViewGroup.layoutHelper.getHeightWithMargins(titleIconView)
        val totalHeightForTitleElements = max(titleHeight, titleIconHeight)
        val personalizeHeight = MarginViewGroup.layoutHelper.getHeightWithMargins(personalizeButton)
        // Spare height is split evenly above and below the title and personalize block; height
        // 100, title 40, icon 30, personalize 20 gives innerDelta 40, top space 20 and
        // centerOfCombinedTitleY 80.
        val innerDelta = height - totalHeightForTitleElements - personalizeHeight
        val totalInnerTopSpaceLeft = innerDelta / 2
        val centerOfCombinedTitleY = height - totalInnerTopSpaceLeft

        layoutHelper.layoutHorizontalReversed(personalizeButton, left, 0, centerOfCombinedTitleY, Gravity.BOTTOM, isRtl)

        // Title and icon are bottom-aligned and raised by half their shortfall from the taller
        // one, so in the example the title bottom is 60 and the icon bottom is 55.
        left += layoutHelper.layoutHorizontalReversed(titleTextView, left, 0, centerOfCombinedTitleY - personalizeHeight - (totalHeightForTitleElements - titleHeight) / 2, Gravity.BOTTOM, isRtl)
        layoutHelper.layoutHorizontalReversed(titleIconView, left, 0, centerOfCombinedTitleY - personalizeHeight - (totalHeightForTitleElements - titleIconHeight) / 2, Gravity.BOTTOM, isRtl)

        // End-side views start from the row width in LTR and from zero in RTL.
        if (isRtl) {
            right = 0
        }

        right += layoutHelper.layoutHorizontal(reorderHandleView, right, 0, height, Gravity.CENTER_VERTICAL, isRtl)

        layoutHelper.layoutHorizontal(removeButton, right, 0, height, Gravity.CENTER_VERTICAL, isRtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var used = 0

        // measure icon
        measureChildWithMargins(itemImageView, widthMeasureSpec, heightMeasureSpec)
        used += MarginViewGroup.layoutHelper.getWidthWithMargins(itemImageView)

        // measure delete button
        measureChildWithMargins(removeButton, widthMeasureSpec, heightMeasureSpec)
        used += MarginViewGroup.layoutHelper.getWidthWithMargins(removeButton)

        // measure reorder handle
        measureChildWithMargins(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        used += MarginViewGroup.layoutHelper.getWidthWithMargins(reorderHandleView)

        // Only the image, remove button and handle widths are reserved here, so the personalize
        // button can extend under the title icon.
        measureChildWithMargins(personalizeButton, widthMeasureSpec, used, heightMeasureSpec, 0)

        measureChildWithMargins(titleIconView, widthMeasureSpec, heightMeasureSpec)
        used += MarginViewGroup.layoutHelper.getWidthWithMargins(titleIconView)

        // The title is measured last so that it gets the width left after every other child in its
        // row.
        measureChildWithMargins(titleTextView, widthMeasureSpec, used, heightMeasureSpec, 0)
    }
}
