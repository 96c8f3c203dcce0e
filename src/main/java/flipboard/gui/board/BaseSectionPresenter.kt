package flipboard.gui.board

import android.os.Bundle
import android.view.View
import androidx.core.view.d1_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.startup.SectionStateStore
import util.bindToView
import app.startup.dismissIfShown
import com.google.android.material.snackbar.Snackbar
import flipboard.gui.section.SectionState
import flipboard.service.Section
import util.RxUtils
import views.ViewStates
import xk.c_2

/**
 * Base for a page that shows one section in a RecyclerView. It tracks a layout-manager position in
 * lastPosition and whether a refresh is in progress.
 */
abstract class BaseSectionPresenter(
    @JvmField protected val section: Section,
    protected val model: SectionStateStore,
    navFrom: String,
) : FeedBoardPage {
    protected var navFrom: String = navFrom
        private set
    protected var refreshing = false
        private set
    private var snackbar: Snackbar? = null
    protected var lastPosition = RecyclerView.NO_POSITION
        private set
    private val enabled = true
    private val originalSection: Section = section
    protected val disposables = mutableListOf<c_2>()

    abstract fun onIdleScroll()

    protected abstract fun getLayoutManager(): LinearLayoutManager

    protected abstract fun getRecyclerView(): RecyclerView

    abstract fun getContainerView(): View

    protected abstract fun getSectionView(): SectionState

    override fun isLoading(): Boolean {
        return enabled
    }

    override fun canReturnToTop(): Boolean {
        return !getRecyclerView().canScrollVertically(-1)
    }

    override fun getSavedBundle(): Bundle? {
        return null
    }

    override fun getSection(): Section {
        return originalSection
    }

    override fun refreshFeed() {
        // Only navFrom changes here. Later fetch calls pass "background" until updateSectionState
        // replaces it.
        navFrom = "background"
    }

    override fun setLoadingState(loading: Boolean, animate: Boolean) {
        // A call with the current state does nothing, so resumeSection or updateSectionState runs
        // once per change.
        if (refreshing == loading) {
            return
        }
        refreshing = loading
        ViewStates.setActive(getContainerView(), loading)
        if (loading) {
            resumeSection()
        } else {
            updateSectionState()
        }
    }

    override fun setAutoScroll(autoScroll: Boolean) {
        var position = getLayoutManager().Y1()
        // -1 equals RecyclerView.NO_POSITION. In that case the last recorded position is used
        // instead.
        if (position == -1) {
            position = lastPosition
        }

        scrollTo(0)

        // Any earlier snackbar is dismissed first, so at most one is held at a time.
        snackbar?.let { dismissIfShown(it) }
        snackbar = null
        if (autoScroll) {
            snackbar = makeSnackbar(getContainerView(), position)
        }
    }

    override fun scrollToPosition(position: Int) {
        scrollTo(position)
    }

    // Jump near the target first, then scroll the rest of the way once the jump is laid out
    private fun scrollTo(position: Int) {
        val previousPosition = lastPosition
        // For example, target 30 passes 20 to t1. Target 0 passes 10 only when lastPosition is
        // above 10. Targets 1 to 10 skip t1.
        if (position == 0 && previousPosition > 10) {
            getRecyclerView().t1(10)
        } else if (position > 10) {
            getRecyclerView().t1(position - 10)
        }
        getRecyclerView().post { getRecyclerView().C1(position) }
    }

    protected open fun resumeSection() {
        val sectionViews = model.getSectionViews()
        val view = sectionViews[section]
        // A fetching view is cancelled, and any other view resumes with the current navFrom. With
        // no view registered, nothing happens.
        if (view?.isFetching == true) {
            view.cancelFetch()
        } else {
            view?.resumeFetch(section, navFrom)
        }
    }

    fun addOnScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        getRecyclerView().k1(onScrollListener)
    }

    fun removeOnScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        getRecyclerView().l(onScrollListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val recyclerView = getRecyclerView()
        // If the view is already laid out, the position is read now. Otherwise the listener below
        // reads it after the next layout and removes itself, so it runs once.
        if (d1_2.W(recyclerView) && !recyclerView.isLayoutRequested) {
            lastPosition = getLayoutManager().c2()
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
                    v.removeOnLayoutChangeListener(this)
                    lastPosition = getLayoutManager().c2()
                }
            })
        }
        getRecyclerView().l(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // 0 is RecyclerView.SCROLL_STATE_IDLE. onIdleScroll runs only while refreshing.
                if (newState == 0 && refreshing) {
                    onIdleScroll()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls (dy > 0) update lastPosition.
                if (dy > 0) {
                    lastPosition = getLayoutManager().c2()
                }
            }
        })
        // This view is registered before the progress subscription below, whose handler looks it
        // up.
        model.getSectionViews()[section] = getSectionView()

        // Add progress reported for this section to its state
        var disposable = bindToView(SectionState.progressEvents(), getRecyclerView())
            .L { it.sectionId == section.remoteId }
            .E {
                val progressView = model.getSectionViews()[section]
                if (progressView != null) {
                    // Deltas accumulate. If no view is registered, the event is dropped.
                    progressView.progress = progressView.progress + it.progressDelta
                }
            }
            .s0()
        disposables.add(disposable)

        val sectionStateEvents = bindToView(section.getStateEvents().observe(), getContainerView())
            .L { it is Section.SectionItemEvent.FetchTriggered }

        disposable = RxUtils.observeOnMain(sectionStateEvents)
            .E {
                // A triggered fetch clears any snackbar.
                snackbar?.let { dismissIfShown(it) }
                snackbar = null
            }.s0()
        disposables.add(disposable)
    }

    override fun onDestroy() {
        snackbar = null
        for (disposable in disposables) {
            disposable.dispose()
        }
    }

    private fun updateSectionState() {
        // When the flag is set, the fetch is stopped and the flag reset. Otherwise a fetch starts
        // with the current navFrom, which then takes the model's source for later calls.
        if (model.getSectionFlags()[section] == true) {
            model.getSectionViews()[section]?.stopFetch()
            model.getSectionFlags()[section] = false
        } else {
            model.getSectionViews()[section]?.startFetch(section, navFrom)
            navFrom = model.getSectionSource()
        }
    }
}
