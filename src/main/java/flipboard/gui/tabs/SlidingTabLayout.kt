/*
 * setViewPager builds one ImageView tab per adapter page, then listens to the pager so that select
 * marks one tab and scrolls it into view. Clicks go the other way by setting the pager's current
 * item.
 */
package flipboard.gui.tabs

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import pager.IconPagerAdapter

/**
 * A row of icon tabs over a [ViewPager]: one tab per page with the adapter's page icon; a tap
 * shows that page, and the shown page's tab is selected.
 */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {
    private val tabStrip = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }

    init {
        isHorizontalScrollBarEnabled = false
        addView(tabStrip)
    }

    fun setViewPager(initialPosition: Int, viewPager: ViewPager, adapter: IconPagerAdapter) {
        // Clears old tabs so a second call doesn't duplicate them.
        tabStrip.removeAllViews()
        // 12 dp on each side: at density 3.0 that is 36 px.
        val padding = (12 * resources.displayMetrics.density).toInt()
        for (position in 0 until adapter.count) {
            val tab = ImageView(context)
            tab.setPadding(padding, padding, padding, padding)
            val icon = adapter.getPageIcon(position)
            // An icon of 0 is no resource, so the tab stays blank but still takes a slot, keeping
            // tab indices equal to page positions.
            if (icon != 0) {
                tab.setImageResource(icon)
            }
            // Each tab captures its own position, so it shows its own page.
            tab.setOnClickListener { viewPager.currentItem = position }
            tabStrip.addView(tab)
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                select(position)
            }
        })
        viewPager.currentItem = initialPosition
        // Called directly as well, since setting the page already shown fires no page selection.
        select(initialPosition)
    }

    private fun select(position: Int) {
        for (i in 0 until tabStrip.childCount) {
            val tab = tabStrip.getChildAt(i)
            tab.isSelected = i == position
            // Unselected tabs are dimmed to half alpha.
            tab.alpha = if (i == position) 1f else 0.5f
        }
        // An out-of-range position gives a null child, so the scroll stays where it is.
        tabStrip.getChildAt(position)?.let { smoothScrollTo(it.left, 0) }
    }
}
