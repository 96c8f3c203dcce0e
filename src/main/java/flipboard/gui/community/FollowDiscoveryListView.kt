/*
 * Each bind clears the old rows before adding new ones, so rebinding a view doesn't stack rows.
 * setMaxHeight requests layout again so the cap applies at once.
 */
package flipboard.gui.community

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.community.FollowSectionView
import app.feed.item.ItemRef
import app.feed.item.SectionItem
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Vertical list of follow rows, one per section item of a recommendation module, no taller than
 * the height set with setMaxHeight (0 means no limit).
 */
class FollowDiscoveryListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private var maxHeight = 0

    init {
        orientation = VERTICAL
    }

    fun setMaxHeight(maxHeight: Int) {
        this.maxHeight = maxHeight
        requestLayout()
    }

    fun bind(section: Section, item: ItemRef<FeedItem>) {
        removeAllViews()
        // Items of other kinds are skipped, so a module with none gives an empty list.
        item.items.filterIsInstance<SectionItem<FeedItem>>().forEach { sectionItem ->
            val row = FollowSectionView(context)
            row.bind(sectionItem, section)
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun bindSection(section: Section, item: ItemRef<FeedItem>) = bind(section, item)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST replaces the parent's height spec. With maxHeight 300, the list measures at most
        // 300 pixels even if the parent allowed more or set no bound.
        val spec = if (maxHeight > 0) {
            View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, spec)
    }
}
