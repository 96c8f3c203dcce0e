/*
 * Feeds a two-page pager: page 0 lists members and page 1 lists experts. Each page is a vertical
 * `RecyclerView` with its own `CommentaryAdapter`, built once in the constructor.
 * `instantiateItem` adds that same view instance to the container and `destroyItem` removes it.
 * Data and bottom-reached callbacks are forwarded to the matching adapter, so callers page each
 * tab independently.
 */
package app.community

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import res.StringIds
import util.findActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.service.Section

class CommunityPagerAdapter(private val activity: FlipboardActivity, private val section: Section) : PagerAdapter() {
    private val membersAdapter = CommentaryAdapter(activity, "members", section)
    private val expertsAdapter = CommentaryAdapter(activity, "experts", section)
    /**
     * The views are created once and reused across instantiate/destroy cycles. A view can have
     * only one parent, so it must be removed in `destroyItem` before it is added again.
     */
    private val membersView = RecyclerView(activity)
    private val expertsView = RecyclerView(activity)

    init {
        // The layout manager takes its context from the activity that `findActivity` returns for
        // the view.
        membersView.layoutManager = LinearLayoutManager(membersView.findActivity(), RecyclerView.VERTICAL, false)
        membersView.adapter = membersAdapter
        expertsView.layoutManager = LinearLayoutManager(expertsView.findActivity(), RecyclerView.VERTICAL, false)
        expertsView.adapter = expertsAdapter
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * The page count is fixed at two.
     */
    override fun getCount(): Int = 2

    /**
     * Any position other than 0 gets the experts title, matching the view choice in
     * `instantiateItem`.
     */
    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) {
            activity.resources.getString(StringIds.community_group_all_members)
        } else {
            activity.resources.getString(StringIds.community_group_experts)
        }
    }

    /**
     * Appends to the experts list; it does not replace what was already shown.
     */
    fun setExperts(experts: List<Commentary>) = expertsAdapter.addCommentaries(experts)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Position 0 maps to members and every other position maps to experts.
        val listView = if (position == 0) membersView else expertsView
        container.addView(listView)
        return listView
    }

    /**
     * An identity check works because `instantiateItem` returns the page view itself as the key
     * object.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    fun setMembers(members: List<Commentary>) = membersAdapter.addCommentaries(members)

    fun setOnExpertsBottomReached(onExpertsBottomReached: (() -> Unit)) {
        expertsAdapter.setOnBottomReachedListener(onExpertsBottomReached)
    }

    fun setOnMembersBottomReached(onMembersBottomReached: (() -> Unit)) {
        membersAdapter.setOnBottomReachedListener(onMembersBottomReached)
    }

    companion object
}
