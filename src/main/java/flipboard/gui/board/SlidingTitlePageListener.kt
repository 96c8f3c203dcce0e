/*
 * Keeps a sliding title strip in step with a ViewPager: scroll progress moves the titles, and the
 * last scroll state decides whether a page selection snaps them into place.
 */
package flipboard.gui.board

import androidx.viewpager.widget.ViewPager

class SlidingTitlePageListener(private val titleLayout: SlidingTitleLayout) : ViewPager.OnPageChangeListener {
    private var scrollState = 0
    override fun onPageScrollStateChanged(state: Int) {
        scrollState = state
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val titleContainer = titleLayout.titleContainer
        val titleCount = titleContainer.childCount
        // Ignores offsets for positions with no matching title view, including when the strip is
        // empty.
        if (titleCount == 0 || position < 0 || position >= titleCount) {
            return
        }

        titleLayout.scrollTitles(position, positionOffset)
    }

    override fun onPageSelected(position: Int) {
        // Snaps only when idle; during a drag or settle, onPageScrolled is already moving the
        // titles.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            titleLayout.scrollTitles(position, 0f)
        }
    }
}
