/*
 * A view that inflates a layout containing a subsection RecyclerView and a divider, then wires in
 * SubsectionAdapter and an edge-spacing decoration. setSubsections finds the initial selection by
 * remote id, passes the list to the adapter and restores scroll state from the caller's SavedState
 * holder. onDetachedFromWindow writes the layout manager state back into that same holder, so the
 * holder carries the scroll position across re-creations of the bar. Each touch-down notifies the
 * hosting FlipboardActivity. setSubsectionBarVisible shows or hides the list, the divider and the
 * bar together.
 */
package flipboard.space

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import res.ColorRes2
import res.DimenRes
import res.LayoutIds
import res.ViewIds
import theme.ThemeUtil

class TopicSpaceSubsectionsBar : ConstraintLayout {
    constructor(context: Context) : super(context) {
        setUp()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setUp()
    }

    /**
     * Property initializers run before the secondary constructor bodies, so the adapter exists
     * when setUp attaches it.
     */
    private val adapter = SubsectionAdapter()


    private lateinit var recyclerView: RecyclerView
    private lateinit var divider: View
    private var savedStateHolder: SubsectionsBarState.SavedState? = null
    var isBarVisible = true
        private set

    private fun setUp() {
        LayoutInflater.from(context).inflate(LayoutIds.topic_space_subsections_bar, this)
        setBackgroundColor(ThemeUtil.getThemeColor(context, ColorRes2.background_color))
        divider = findViewById(ViewIds.topic_space_subsections_bar_divider)
        val recyclerView = findViewById<RecyclerView>(ViewIds.topic_space_subsections_bar_recycler_view)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(SubsectionSpacingDecoration(recyclerView, this))
        this.recyclerView = recyclerView
        isBarVisible = true
    }

    fun setSubsections(
        subsections: List<ValidSectionLink>,
        initialSectionId: String?,
        savedStateHolder: SubsectionsBarState.SavedState?,
        onUserSelectedSubsection: (ValidSectionLink) -> Unit
    ) {
        // indexOfFirst gives -1 when no remote id matches, including a null initialSectionId when
        // no id is null, and the adapter treats -1 as no selection.
        val selectedIndex = subsections.indexOfFirst { it.remoteId == initialSectionId }
        adapter.setSubsections(subsections, selectedIndex, onUserSelectedSubsection)
        this.savedStateHolder = savedStateHolder
        // Scroll state is restored only when the holder already carries state from an earlier
        // detach.
        savedStateHolder?.state?.let {
            (recyclerView
                    .layoutManager as LinearLayoutManager).onRestoreInstanceState(
                    it
                )
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN, the start of each gesture, triggers the call. The event is still
        // dispatched normally.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            (context as? FlipboardActivity)?.updateTouchInterception(false, true)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        // State is captured before super runs, while the layout manager still holds the current
        // scroll position.
        savedStateHolder?.state = recyclerView.layoutManager?.onSaveInstanceState()
        super.onDetachedFromWindow()
    }

    fun setShowUnderline(showUnderline: Boolean) {
        adapter.setShowUnderline(showUnderline)
    }

    fun setSubsectionBarVisible(visible: Boolean) {
        recyclerView.visibility = if (visible) VISIBLE else GONE
        divider.visibility = if (visible) VISIBLE else GONE
        isBarVisible = visible
        // isBarVisible was just set to visible, so the whole bar follows the same flag.
        visibility =
                if (!isBarVisible) {
                    GONE
                } else {
                    VISIBLE
                }
    }

    /** Pads the first and last items so that, with the items' own half spacing, they line up with the bar's edges. */
    class SubsectionSpacingDecoration internal constructor(
        recyclerView: RecyclerView, private val bar: TopicSpaceSubsectionsBar
    ) : RecyclerView.ItemDecoration() {
        /**
         * For example, 16px edge padding and 8px item spacing give 16 - 8/2 = 12px. Each item's
         * own half spacing then makes up the rest of the edge.
         */
        private val gap: Int = recyclerView.resources
            .getDimensionPixelSize(DimenRes.subsections_bar_edge_padding) -
                recyclerView.resources
                    .getDimensionPixelSize(DimenRes.subsection_spacing) / 2

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // A view without an adapter position gets -1, which matches no branch, so it receives
            // no extra offset.
            when (parent.getChildAdapterPosition(view)) {
                0 -> {
                    // The index syntax calls Rect.set(left, top, right, bottom), so only the left
                    // side gets the gap.
                    outRect[gap, 0, 0] = 0
                }

                // With a single item, position 0 matches the first branch and the when stops, so
                // that item gets only the left gap.
                bar.adapter.getSubsections().lastIndex -> {
                    outRect[0, 0, gap] = 0
                }
            }
        }
    }

}
