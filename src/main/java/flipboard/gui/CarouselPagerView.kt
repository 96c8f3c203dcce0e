package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Pages of one item (a storyboard) shown side by side; the user swipes between them. The pages come
 * from a [ViewAdapter]; an arrow hint at the edge tells that there are more pages.
 */
class CarouselPagerView<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), CarouselView {

    /** Makes the view of each page. */
    interface ViewAdapter<T> {
        fun getItemViewType(item: T, position: Int): Int
        fun createItemView(item: T, position: Int, contentView: View?, parent: ViewGroup): View
        /** Whether the pages fill the whole screen (else they leave room for the section's header). */
        fun isFullScreen(): Boolean
    }

    private val pager = ViewPager(context)
    private val arrowHint = TextView(context).apply {
        text = "\u203A"
        textSize = 32f
        visibility = View.GONE
    }
    private val views = SparseArray<View>()

    var viewAdapter: ViewAdapter<T>? = null

    var onPageChangeListener: ViewPager.OnPageChangeListener? = null
        set(value) {
            field?.let { pager.removeOnPageChangeListener(it) }
            field = value
            value?.let { pager.addOnPageChangeListener(it) }
        }

    var items: List<T> = emptyList()
        set(value) {
            field = value
            views.clear()
            pager.adapter = Adapter()
        }

    /** Height of a header drawn over the top of the pages; the storyboard has none of its own. */
    var headerHeight = 0

    /** Set while the user acts on an item; the carousel then keeps its page. */
    var isPaused = false

    private var section: Section? = null
    private var item: FeedItem? = null

    val viewCount: Int
        get() = views.size()

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(arrowHint, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The hint goes once the user has swiped.
                if (position > 0) hideArrowHint()
            }
        })
    }

    /** The view made for the page at [position], or null when it has not been made (or was dropped). */
    fun viewAt(position: Int): View? = views.get(position)

    fun setSectionAndItem(section: Section, item: FeedItem) {
        this.section = section
        this.item = item
    }

    fun showArrowHint() {
        arrowHint.visibility = View.VISIBLE
    }

    fun hideArrowHint() {
        arrowHint.visibility = View.GONE
    }

    override fun isPageFilled(index: Int): Boolean = index in items.indices

    private inner class Adapter : PagerAdapter() {
        override fun getCount() = items.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = viewAdapter!!.createItemView(items[position], position, null, container)
            views.put(position, view)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
            views.remove(position)
        }

        override fun isViewFromObject(view: View, obj: Any) = view === obj
    }
}
