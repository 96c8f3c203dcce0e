/*
 * Drives the toc flip view for the activity. init sets it horizontal, attaches a TocPagerAdapter
 * and may start on the toc page; the other methods forward to the view or the adapter.
 */
package flipboard.home

import android.os.Parcelable
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView

/**
 * The presenter for the toc ux.
 */
class TocPresenter(activity: FlipboardActivity, private val model: TabletTocActivity.TocModel) {
    val view = FlipView(activity)
    private val adapter: TocPagerAdapter

    /**
     * Moves to the toc page first, then opens the search dialog for the group; a null id opens it
     * with no target.
     */
    fun showGroup(id: String?) {
        showTocPage()
        adapter.openSearch(id)
    }

    fun openNotifications() {
        adapter.openNotifications()
    }

    fun openProfile() {
        adapter.openProfile()
    }

    fun showTocPage() {
        view.currentPageIndex = TocPagerAdapter.tocIndex()
    }

    fun restoreState(bundle: Parcelable) {
        view.onRestoreInstanceState(bundle)
    }

    fun saveState(): Parcelable = view.onSaveInstanceState()

    init {
        view.orientation = FlipView.Orientation.HORIZONTAL
        adapter = TocPagerAdapter(activity, model, view)
        view.setAdapter(adapter)

        // remote config can make the toc open on the tiles page
        if (FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") == "open_on_tiles") {
            // open_on_tiles is not no_cover, so the cover exists and tocIndex is 1 here.
            view.currentPageIndex = TocPagerAdapter.tocIndex()
        }
    }
}
