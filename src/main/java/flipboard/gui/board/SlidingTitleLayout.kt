package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import flipboard.model.Image

/**
 * A row of page titles above a pager. The title of the page shown is selected and scrolled into
 * view, following the pager as it scrolls.
 */
class SlidingTitleLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs) {

    /** Titles by position, and whether each can be chosen. */
    interface TitleAdapter {
        val count: Int
        fun getTitle(position: Int): String
        fun isEnabled(position: Int): Boolean
        fun isSelectable(position: Int): Boolean
        fun getImage(position: Int): Image?
        fun getSelectedImage(position: Int): Image?
    }

    /** The pages a pager adapter gives titles for. */
    interface Elements {
        fun getTitleCount(): Int
        fun getTitle(index: Int): CharSequence
        fun getLogo(index: Int): Image?
        fun getAvatar(index: Int): Image?
        fun isLast(index: Int): Boolean
        fun isLastOnTablet(index: Int): Boolean
    }

    /** Holds one title view per page. */
    val titleContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private var pager: ViewPager? = null
    private var currentSelected = 0

    init {
        isHorizontalScrollBarEnabled = false
        addView(titleContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    /** Titles tapped move [viewPager] to their page. */
    fun setPager(viewPager: ViewPager) {
        pager = viewPager
    }

    fun setElements(elements: Elements) {
        titleContainer.removeAllViews()
        for (index in 0 until elements.getTitleCount()) {
            addTitle(elements.getTitle(index), true)
        }
        scrollTitles(currentSelected.coerceAtMost(titleContainer.childCount - 1).coerceAtLeast(0), 0f)
    }

    fun setAdapter(adapter: TitleAdapter) {
        titleContainer.removeAllViews()
        for (index in 0 until adapter.count) {
            addTitle(adapter.getTitle(index), adapter.isEnabled(index))
        }
    }

    private fun addTitle(title: CharSequence, enabled: Boolean) {
        val index = titleContainer.childCount
        val titleView = TextView(context).apply {
            text = title
            isEnabled = enabled
            setPadding(24, 0, 24, 0)
            gravity = Gravity.CENTER
            setOnClickListener { pager?.setCurrentItem(index, true) }
        }
        titleContainer.addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Moves the titles with the pager: [offset] is how far, 0 to 1, the pager has gone from page
     * [position] to the next one.
     */
    fun scrollTitles(position: Int, offset: Float) {
        val current = titleContainer.getChildAt(position) ?: return
        val next = titleContainer.getChildAt(position + 1)
        val currentCenter = current.left + current.width / 2f
        val nextCenter = next?.let { it.left + it.width / 2f } ?: currentCenter
        val center = currentCenter + (nextCenter - currentCenter) * offset
        scrollTo((center - width / 2f).toInt(), 0)
        val selected = if (offset > 0.5f && next != null) position + 1 else position
        setSelectedTitle(selected)
    }

    /** Shifts the titles by [scrollPosition] pixels, scaling the text by [textScale]. */
    fun setScrollState(scrollPosition: Float, textScale: Float, textShift: Float) {
        titleContainer.translationX = -scrollPosition + textShift
        titleContainer.scaleX = textScale
        titleContainer.scaleY = textScale
    }

    private fun setSelectedTitle(selected: Int) {
        currentSelected = selected
        for (index in 0 until titleContainer.childCount) {
            titleContainer.getChildAt(index).isSelected = index == selected
        }
    }

    fun getCurrentSelected(): Int = currentSelected

    fun getTitleViewAt(index: Int): View? = titleContainer.getChildAt(index)
}
