/*
 * Loads the list of local TV sections on an IO thread and, on the main thread, fills a location
 * spinner and embeds a FeedSectionView for the chosen section. Picking another spinner entry
 * stores the index and starts a fresh instance, which then finishes the older ones after a short
 * delay. The lifecycle callbacks pass resume, pause and restart on to the feed view once it
 * exists. The resumePending and stopped flags cover the cases where resume or restart comes before
 * the feed view is built.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import util.RxUtils
import app.feed.FeedSectionView
import flipboard.gui.FollowButton
import flipboard.gui.SimpleOnItemSelectedListener
import flipboard.gui.bindActivityView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.startup.TvLocalSections
import app.messaging.NoOpConsumer
import io.reactivex.rxjava3.disposables.Disposable
import res.ColorIds
import res.LayoutIds
import res.ViewIds

/**
 * Shows a local TV section, picked from a spinner of the available local sections.
 */
class FlipboardLocalTvActivity : FlipboardLocalTvActivityBase() {

    private val contentView by bindActivityView<ViewGroup>(ViewIds.local_tv_content)
    private val loadingView by bindActivityView<ProgressBar>(ViewIds.local_tv_loading)
    private val spinner by bindActivityView<Spinner>(ViewIds.local_tv_spinner)
    private val locationSelectorContainer by bindActivityView<View>(ViewIds.local_tv_location_selector_container)

    private val backButton by bindActivityView<View>(ViewIds.local_tv_back_button)

    private val followButton by bindActivityView<FollowButton>(ViewIds.local_tv_follow_button)
    /**
     * Null until the sections load emits a usable entry, so every lifecycle callback reaches the
     * feed view through a safe call.
     */
    private var sectionFragment: FeedSectionView? = null
    /**
     * Set when onResume runs before the feed view exists; the load handler reads it and clears it
     * to apply the resumed loading state late.
     */
    private var resumePending: Boolean = false
    /**
     * Set in onStop and cleared in onStart, so the feed is refreshed only when the screen returns
     * from a stop, not on its first start.
     */
    private var stopped: Boolean = false
    private var section: Section? = null
    /** The pending load of the local sections, released when the screen is destroyed. */
    private var sectionsLoad: Disposable? = null
    /**
     * Scoped to this activity through ViewModelProvider(this) and handed to the FeedSectionView.
     */
    private val sectionViewModel: SectionFeedViewModel by lazy { ViewModelProvider(this).get(SectionFeedViewModel::class.java) }

    /**
     * Gives null until the feed view has been created.
     */
    override fun getReportItems(): List<FeedItem>? {
        return sectionFragment?.getFeedItems()
    }

    override fun getScreenName(): String = "section"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setBottomSheetEnabled(true)

        setContentView(LayoutIds.activity_flipboard_local_tv)
        loadingView.indeterminateDrawable.setColorFilter(RxUtils.getColor(this, ColorIds.progress_indicator), PorterDuff.Mode.SRC_IN)
        backButton.setOnClickListener { finish() }

        sectionViewModel.sectionSource = "flipboard_tv_home"

        // Work is subscribed on IO and observed on main, so the doOnNext handler can touch views;
        // the Disposable is kept so onDestroy can cancel a load still in flight.
        sectionsLoad = RxUtils.observeOnMain(RxUtils.subscribeOnIo(TvLocalSections.getSectionsObservable()))
            .doOnNext { sections ->
                loadingView.visibility = View.GONE

                // The in-memory choice wins, then the saved location, then the first entry; for
                // example, with selectedIndex at -1 and a saved index of 2, entry 2 is shown.
                val selectedIndex = if (TvLocalSections.selectedIndex > -1) {
                    TvLocalSections.selectedIndex
                } else if (TvLocalSections.findSavedLocationIndex() > -1) {
                    TvLocalSections.findSavedLocationIndex()
                } else {
                    0
                }
                val adapter = ArrayAdapter(
                    this,
                    LayoutIds.local_tv_spinner_item,
                    sections.map {
                        it.title
                    }
                )
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner.adapter = adapter
                spinner.setSelection(selectedIndex)
                spinner.onItemSelectedListener = object : SimpleOnItemSelectedListener() {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        // Comparing against the initial index means a callback for the already
                        // shown entry does nothing; a real change saves the index and relaunches
                        // with no transition animation.
                        if (position != selectedIndex) {
                            TvLocalSections.selectedIndex = position
                            TvLocalSections.saveLocation(position)
                            start(this@FlipboardLocalTvActivity, true)
                        }
                    }
                }
                locationSelectorContainer.visibility = View.VISIBLE

                // If the list is empty or the index is out of range (a saved index of 5 with three
                // sections), only the selector is shown and no feed view is built.
                val s = sections.getOrNull(selectedIndex) ?: return@doOnNext
                val remoteId = s.remoteid
                // The section is fetched or created for the current user from the chosen entry's
                // remote id, title and service.
                val section = FlipboardManager.instance.currentUser.getOrCreateSectionFromParts(remoteId, s.title, null, s.service, null, false)
                followButton.setSection(section)
                followButton.from = "flipboard_tv_home"
                val feedSectionView = FeedSectionView(
                    this,
                    sectionViewModel,
                    section,
                    "flipboard_tv_home",
                    showTitle = false,
                    isEmbedded = false
                )
                // The feed view gets the activity's saved state before its container is added to
                // the content area.
                feedSectionView.onCreate(savedInstanceState)
                contentView.addView(feedSectionView.getContainerView())

                // onResume already ran while the load was pending, so the resumed loading state is
                // applied now.
                if (resumePending) {
                    resumePending = false
                    feedSectionView.setLoadingState(true, true)
                }
                sectionFragment = feedSectionView
                this.section = section
            }
            .doOnError {
                // On failure only the progress bar is hidden; no spinner adapter or feed view is
                // set up.
                loadingView.visibility = View.GONE
            }
            .subscribeWith(NoOpConsumer())
    }

    override fun onDestroy() {
        // Disposing first keeps a late result from building views on a destroyed activity.
        sectionsLoad?.dispose()
        sectionsLoad = null
        sectionFragment?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Marks the shown section read when the window goes away; nothing happens if no section
        // was ever loaded.
        section?.let { FlipboardManager.instance.markItemRead(it, null) }
    }

    override fun onPause() {
        super.onPause()
        // Clears the flag so a load that finishes while paused does not switch the new feed view
        // to the resumed state.
        resumePending = false
        sectionFragment?.setLoadingState(false, true)
    }

    override fun onResume() {
        super.onResume()
        // When no feed view exists yet, the call is skipped and the flag is set for the load
        // handler.
        sectionFragment?.setLoadingState(true, true) ?: run {
            resumePending = true
        }
    }

    override fun onStart() {
        super.onStart()
        val intent = intent
        // A fresh instance finishes every other instance of this activity after 300 ms, then drops
        // the extra so a later onStart does not repeat it.
        if (intent.getBooleanExtra(EXTRA_SHOULD_FINISH_OTHER_SECTION_ACTIVITIES, false)) {
            // Finish the other instances of this activity after 300ms
            FlipboardManager.instance.postDelayedFunction(300L) {
                forEachActivityOfType(FlipboardLocalTvActivity::class.java) {
                    if (it !== this@FlipboardLocalTvActivity) {
                        it.finish()
                    }
                }
                intent.removeExtra(EXTRA_SHOULD_FINISH_OTHER_SECTION_ACTIVITIES)
            }
        }
        if (stopped) {
            sectionFragment?.refreshFeed()
            stopped = false
        }
    }

    override fun onStop() {
        stopped = true
        super.onStop()
    }

    companion object {
        private const val EXTRA_SHOULD_FINISH_OTHER_SECTION_ACTIVITIES = "should_finish_other_section_activities"

        /**
         * Every launch sets the finish-others extra; finishingTemporaryActivity turns off the
         * transition animation, as the spinner relaunch does.
         */
        fun start(activity: Activity, finishingTemporaryActivity: Boolean = false) {
            val intent = Intent(activity, FlipboardLocalTvActivity::class.java)
            // The started instance finishes the other instances of this activity. See onStart() for this functionality.
            intent.putExtra(EXTRA_SHOULD_FINISH_OTHER_SECTION_ACTIVITIES, true)
            activity.startActivity(intent)
            if (finishingTemporaryActivity) activity.overridePendingTransition(0, 0)
        }
    }

}
