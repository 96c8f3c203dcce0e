/*
 * Builds one section's feed view from the fragment arguments that newInstance sets, so the
 * fragment must be created through newInstance. onCreateView looks up the section by id, gets a
 * State scoped to this fragment, and hands both to a FeedSectionView. Resume and pause then switch
 * that view's loading state on and off. onDestroyView tears the view down.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import app.feed.FeedSectionView
import app.startup.SectionStateStore
import flipboard.activities.ActivityState
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.BaseFragment
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * One section's feed as a fragment (GenericFragmentActivity.TYPE_MAGAZINE_GRID, e.g. a magazine
 * opened from its cover).
 */
class SectionFragment : BaseFragment() {

    /** The per-section state the feed view keeps, held across configuration changes. */
    class State : ActivityState(), SectionStateStore {
        private var flag = false
        override val sectionTitles: MutableMap<Section, String> = LinkedHashMap()
        override var sectionSource: String? = null
        /**
         * Keyed by Section; LinkedHashMap keeps entries in insertion order.
         */
        override val sectionFlags: MutableMap<Section, Boolean> = LinkedHashMap()
        override val sectionViews: MutableMap<Section, SectionState> = LinkedHashMap()
        override fun setFlag(flag: Boolean) {
            this.flag = flag
        }
        override val isEnabled: Boolean get() = flag
    }

    private var feedView: FeedSectionView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireNotNull throws IllegalArgumentException when no section id was stored, for
        // example newInstance(null, ...).
        val sectionId = requireNotNull(requireArguments().getString(ARG_SECTION_ID))
        val navFrom = requireArguments().getString(ARG_NAV_FROM) ?: "unknown"
        val section = FlipboardManager.instance.currentUser.getOrCreateSection(sectionId)
        // ViewModelProvider(this) scopes the State to this fragment rather than its activity.
        val state = ViewModelProvider(this)[State::class.java]
        // The nav source is recorded in the shared state as well as passed to the view.
        state.sectionSource = navFrom
        val view = FeedSectionView(requireActivity() as FlipboardActivity, state, section, navFrom, showTitle = false, isEmbedded = false)
        view.onCreate(savedInstanceState)
        feedView = view
        return view.getContainerView()
    }

    override fun onResume() {
        super.onResume()
        feedView?.setLoadingState(true, true)
    }

    override fun onPause() {
        super.onPause()
        feedView?.setLoadingState(false, true)
    }

    override fun onDestroyView() {
        // The view is destroyed before the field is cleared. Any later onResume or onPause then
        // skips it through the null-safe calls.
        feedView?.onDestroy()
        feedView = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_SECTION_ID = "extra_section_id"
        private const val ARG_NAV_FROM = "flipboard_nav_from"

        @JvmStatic
        fun newInstance(sectionId: String?, navFrom: String?): SectionFragment = SectionFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_SECTION_ID, sectionId)
                putString(ARG_NAV_FROM, navFrom)
            }
        }
    }
}
