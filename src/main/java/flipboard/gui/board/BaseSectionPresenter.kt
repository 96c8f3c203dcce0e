/*
 * Base for a feed page that shows one section in a RecyclerView, with subclasses supplying the
 * layout manager, list, container and section state view. onCreate registers the section view in
 * the shared model's sectionViews map, tracks the last visible item through layout and scroll
 * listeners, and subscribes to progress and fetch events whose disposables onDestroy disposes.
 * setLoadingState flips refreshing and drives visit logging, resuming on load and pausing or
 * logging a pause on unload through the registered view and the model's flags. returnToTopOfFeed
 * scrolls to the top and can offer a snackbar built from the position left behind.
 */
package flipboard.gui.board

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.startup.SectionStateStore
import util.bindToView
import app.startup.dismissIfShown
import com.google.android.material.snackbar.Snackbar
import flipboard.gui.section.SectionState
import flipboard.service.Section
import util.RxUtils
import viewstate.ViewStateUtils
import io.reactivex.rxjava3.disposables.Disposable

abstract class BaseSectionPresenter(
    @JvmField protected val section: Section,
    protected val model: SectionStateStore,
    navFrom: String,
) : FeedBoardPage {
    /**
     * Begins as the constructor value; refreshFeed sets it to "background" and updateSectionState
     * may replace it with model.sectionSource, and it is passed to logResume and logPause.
     */
    protected var navFrom: String = navFrom
        private set
    /**
     * Written only by setLoadingState; isLoading reports it and the idle-scroll callback fires
     * only while it is true.
     */
    protected var refreshing = false
        private set
    private var snackbar: Snackbar? = null
    /**
     * Set on first layout and after each downward scroll; returnToTopOfFeed falls back to it and
     * scrollTo uses it to decide whether to jump before a scroll to the top.
     */
    protected var lastPosition = RecyclerView.NO_POSITION
        private set
    private val enabled = true
    private val originalSection: Section = section
    protected val disposables = mutableListOf<Disposable>()

    abstract fun onIdleScroll()

    protected abstract fun getLayoutManager(): LinearLayoutManager

    protected abstract fun getRecyclerView(): RecyclerView

    abstract fun getContainerView(): View

    protected abstract fun getSectionView(): SectionState

    override fun isLoading(): Boolean {
        return refreshing
    }

    override fun canReturnToTop(): Boolean {
        // canScrollVertically(-1) is false once the list cannot move further up, so this is true
        // when already at the top.
        return !getRecyclerView().canScrollVertically(-1)
    }

    override fun getSavedBundle(): Bundle? {
        return null
    }

    override fun getSection(): Section {
        return originalSection
    }

    override fun refreshFeed() {
        navFrom = "background"
    }

    override fun setLoadingState(loading: Boolean, animate: Boolean) {
        // Repeating the current state does nothing, so resume and pause are each logged once per
        // transition.
        if (refreshing == loading) {
            return
        }
        refreshing = loading
        ViewStateUtils.setActiveState(getContainerView(), loading)
        if (loading) {
            resumeSection()
        } else {
            updateSectionState()
        }
    }

    override fun returnToTopOfFeed(animated: Boolean) {
        // findFirstVisibleItemPosition gives -1 when nothing is laid out, so the last position
        // seen on scroll stands in.
        var position = getLayoutManager().findFirstVisibleItemPosition()
        if (position == -1) {
            position = lastPosition
        }

        scrollTo(0)

        // Any earlier snackbar is dismissed and dropped before a new one may be shown, so at most
        // one is held; the new one gets the position captured before scrolling.
        snackbar?.let { it.dismissIfShown() }
        snackbar = null
        if (animated) {
            snackbar = showContinueSnackbar(getContainerView(), position)
        }
    }

    override fun scrollToPosition(position: Int) {
        scrollTo(position)
    }

    // Jump near the target first, then scroll the rest of the way once the jump is laid out
    private fun scrollTo(position: Int) {
        val previousPosition = lastPosition
        // For example, lastPosition 40 and target 0 jumps to 10 then smooth-scrolls to 0; target
        // 25 jumps to 15; target 0 with lastPosition 8, or target 5, only smooth-scrolls.
        if (position == 0 && previousPosition > 10) {
            getRecyclerView().scrollToPosition(10)
        } else if (position > 10) {
            getRecyclerView().scrollToPosition(position - 10)
        }
        getRecyclerView().post { getRecyclerView().smoothScrollToPosition(position) }
    }

    protected open fun resumeSection() {
        val sectionViews = model.sectionViews
        val view = sectionViews[section]
        // A view whose visit is already logged (isFetching) only resumes its time count; any other
        // view logs a new visit with the current navFrom. With no view registered, nothing happens.
        if (view?.isFetching == true) {
            view.resume()
        } else {
            view?.logResume(section, navFrom)
        }
    }

    fun addOnScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        getRecyclerView().addOnScrollListener(onScrollListener)
    }

    fun removeOnScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        getRecyclerView().removeOnScrollListener(onScrollListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val recyclerView = getRecyclerView()
        // Before layout the layout manager has no visible items to report, so the read waits for
        // the first layout when needed.
        if (ViewCompat.isLaidOut(recyclerView) && !recyclerView.isLayoutRequested) {
            lastPosition = getLayoutManager().findLastVisibleItemPosition()
        } else {
            recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // Removes itself so only the first layout change sets lastPosition.
                    v.removeOnLayoutChangeListener(this)
                    lastPosition = getLayoutManager().findLastVisibleItemPosition()
                }
            })
        }
        getRecyclerView().addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // State 0 is RecyclerView's idle state; onIdleScroll runs only when scrolling
                // stops during a refresh.
                if (newState == 0 && refreshing) {
                    onIdleScroll()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls update it, so scrolling back up keeps the deeper position.
                if (dy > 0) {
                    lastPosition = getLayoutManager().findLastVisibleItemPosition()
                }
            }
        })
        // The map entry keyed by section is what resumeSection, updateSectionState and the
        // progress handler look up.
        model.sectionViews[section] = getSectionView()

        // Add progress reported for this section to its state
        var disposable = SectionState.events().bindToView(getRecyclerView())
            .filter { it.sectionId == section.remoteId }
            .doOnNext {
                // Each matching event adds its progressDelta to the registered view's progress;
                // with no view registered the event is ignored.
                val progressView = model.sectionViews[section]
                if (progressView != null) {
                    progressView.progress = progressView.progress + it.progressDelta
                }
            }
            .subscribe()
        disposables.add(disposable)

        // Only FetchTriggered events pass; they are handled on the main thread via
        // RxUtils.observeOnMain and dismiss the snackbar.
        val sectionStateEvents = section.getStateEvents().observe().bindToView(getContainerView())
            .filter { it is Section.SectionItemEvent.FetchTriggered }

        disposable = RxUtils.observeOnMain(sectionStateEvents)
            .doOnNext {
                snackbar?.let { it.dismissIfShown() }
                snackbar = null
            }.subscribe()
        disposables.add(disposable)
    }

    override fun onDestroy() {
        // The reference is cleared here without dismissing the snackbar.
        snackbar = null
        for (disposable in disposables) {
            disposable.dispose()
        }
    }

    private fun updateSectionState() {
        // A true flag means pause and reset the flag to false; otherwise a pause is logged with
        // the current navFrom, which then takes model.sectionSource when that is non-null.
        if (model.sectionFlags[section] == true) {
            model.sectionViews[section]?.pause()
            model.sectionFlags[section] = false
        } else {
            model.sectionViews[section]?.logPause(section, navFrom)
            navFrom = model.sectionSource ?: navFrom
        }
    }
}
