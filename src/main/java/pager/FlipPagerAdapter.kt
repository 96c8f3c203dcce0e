package pager

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * A pager adapter for a FlipView. Its pages are views; addPage puts the page of a position into the
 * container again (by default the page object itself, when it is a view).
 */
abstract class FlipPagerAdapter : PagerAdapter() {

    open fun addPage(container: ViewGroup, position: Int, `object`: Any) {
        container.addView(`object` as View)
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
