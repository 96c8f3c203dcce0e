/*
 * Drives the home screen's horizontal carousel of favorite sections, whose last page is a
 * board-creation page, along with a header that holds a sliding title strip and an edit-home
 * button. The constructor attaches a BoardCarouselAdapter to the ViewPager and restores a recently
 * saved position. It also subscribes to favorites updates, page changes and app foreground events,
 * all bound to the activity. Every favorites load goes through fetchSections, which replaces the
 * adapter's sections and then picks which page to show. Creating a board from a topic ends by
 * storing a pending new section, which the next favorites Loaded update scrolls to. The host must
 * forward onActivityResult, onSaveInstanceState, onBackPressed and runPendingCallback for these
 * flows to finish.
 */
package flipboard.gui

import android.annotation.SuppressLint
import com.flipboard.evsafen.CustomFeedNavigator
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import dialogs.AlertDialogFragment
import dialogs.LoadingDialogFragment
import extensions.AppStateHelper
import extensions.fractionBetween
import util.getThemeColor
import util.observeOnMain
import util.subscribeOnIo
import flipboard.activities.AccountLoginActivity
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardCarouselAdapter
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.showFavoritesFullAlert
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.gui.board.HomeCarouselActivity
import app.startup.MagazineActions
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.FeedItemOverflowMenu
import flipboard.io.FavoritesManager
import flipboard.model.TopicInfo
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionCreatedEvent
import flipboard.service.ServiceStateException
import flipboard.service.UserSectionEvents
import flipboard.toolbox.usage.UsageEvent
import res.ColorRes2
import res.DimenRes
import res.LayoutIds
import res.StringIds
import res.ViewIds
import app.messaging.NoOpConsumer
import time.DurationUtil
import usage.UsageTracker
import util.AccountHelper
import util.UsageEvents
import app.startup.UserCommSeenStore
import app.startup.UserCommsManager
import util.bindToActivity

/**
 * Controls the home carousel view.
 */
class HomeCarouselPresenter(private val activity: FlipboardActivity, model: HomeCarouselActivity.HomeViewModel, savedInstanceState: Bundle?) : CardView {

    /** the view to inflate, with ID = R.layout.home_carousel */
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(LayoutIds.home_carousel, null)

    /** the ViewPager */
    private val viewPager: HomeCarouselViewPager = contentView.findViewById(ViewIds.home_carousel_viewpager)

    /** holds all the header views, so we can set alpha on them all at once */
    private val headerWrapper: View = contentView.findViewById(ViewIds.home_carousel_header_wrapper)

    /** holds the magazine titles */
    private val titleSlider: SlidingTitleLayout = contentView.findViewById(ViewIds.home_carousel_title_slider)

    /** the "edit home" button */
    private val editHomeButton: View = contentView.findViewById(ViewIds.home_carousel_header_edit_home)

    /** backs the viewpager */
    private val adapter: BoardCarouselAdapter

    /** the action to run on the next [runPendingCallback] call */
    private var pendingCallback: (() -> Unit)? = null

    /** data about the newly-added section */
    private var pendingNewSection: NewlyAddedSection? = null

    /** flag showing if we have loaded sections */
    private var isSectionsLoaded = false

    /** flag showing if we have sent a enter usage event. */
    private var isEntered = false

    /** flag showing if we expect state to change to FOREGROUND again */
    private var isBoardCreationPending = false

    /** flag showing if we have a tooltip display potentially pending for this view. */
    private var isTooltipPending = false

    init {
        // Every branch below assigns initialSectionId exactly once, so it can stay a val; the
        // presenter state pairs a saved page index with that page's bundle.
        val initialSectionId: String?
        var initialPresenterState: Pair<Int, android.os.Bundle>? = null

        if (savedInstanceState != null) {
            val startTime = savedInstanceState.getLong(SAVED_SECTION_ID_TIMESTAMP)
            // Saved state is used only while younger than the configured maximum age: with
            // maxStateRestoreAgeSeconds of 600, a bundle saved 300000 ms earlier by
            // elapsedRealtime is restored, while one saved 700000 ms earlier is ignored and both
            // values stay null.
            if (SystemClock.elapsedRealtime() - startTime < DurationUtil.secondsToMillis(ConfigManager.getConfig().maxStateRestoreAgeSeconds.toLong())) {
                initialSectionId = savedInstanceState.getString(SAVED_SECTION_ID)
                // The page index is read only when a presenter bundle exists, since
                // onSaveInstanceState writes the two keys together.
                savedInstanceState.getBundle(SECTION_PRESENTER)?.let { bundle ->
                    initialPresenterState = savedInstanceState.getInt(SECTION_PRESENTER_PAGE) to bundle
                }
            } else {
                initialSectionId = null
            }
        } else {
            initialSectionId = null
        }

        // true while the title header is in front of the viewpager
        var isHeaderFront = true

        // The adapter reports scroll position to onScrollPositionChanged. A topic picked on the
        // creation page goes to onCreateBoard, while a null topic opens the custom feed flow. The
        // visibility lambda decides whether the header or the pager is drawn on top.
        adapter = BoardCarouselAdapter(
            activity,
            model,
            viewPager, titleSlider,
            ::onScrollPositionChanged,
            { topic: TopicInfo? -> if (topic != null) onCreateBoard(topic) else CustomFeedNavigator.launch(activity as FlipboardActivity, "home_carousel") },
            { isVisible: Boolean ->
                if (!isVisible && !isHeaderFront) {
                    // isHeaderFront records which view was raised last, so bringToFront runs only
                    // when the requested order differs from the current one: not visible puts the
                    // header on top, visible puts the pager on top.
                    headerWrapper.bringToFront()
                    isHeaderFront = true
                } else if (isVisible && isHeaderFront) {
                    viewPager.bringToFront()
                    isHeaderFront = false
                }
            }
        ).apply {
            // Hands over the restored page index and bundle, or null when nothing was saved or the
            // saved state was too old.
            setPendingState(initialPresenterState)
        }

        viewPager.adapter = adapter
        viewPager.pageMargin = activity.resources.getDimensionPixelOffset(DimenRes.home_carousel_page_margin)
        viewPager.setPageMarginDrawable(ColorDrawable(activity.getThemeColor(ColorRes2.page_margin)))

        editHomeButton.setOnClickListener {
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, "edit_home")
                    .submit()
            FavoritesReorderSheet(
                    activity,
                    UsageEvent.MethodEventData.home_carousel).show()
        }

        // Posted so the load starts after the constructor has finished and the adapter is
        // attached; loadSection may move the pager to the last page.
        contentView.post {
            loadSection(model, initialSectionId)
        }

        FeedItemOverflowMenu.subscribeToUserUpdates(activity, contentView)

        // Each Loaded favorites update reloads the sections. Afterwards it scrolls to a board left
        // pending by onCreateBoard and shows a tooltip that was requested before sections were
        // loaded.
        FavoritesManager.favoritesRelay.stream.bindToActivity(activity).subscribe {
            if (it is FavoritesManager.FavoritesUpdate.Loaded) {
                fetchSections(onDone = {
                    scrollToPendingSection()
                    if (isTooltipPending) {
                        showSearchTooltip()
                    }
                })
            }
        }

        val now = SystemClock.elapsedRealtime()
        // lastRefreshMillis lives in the companion, so this 15 minute throttle (15 * 60 * 1000 =
        // 900000 ms) is shared by every presenter in the process; users without a uid never
        // trigger the refresh.
        if (now - lastRefreshMillis > 15 * 60 * 1000 && FlipboardManager.instance.user.hasUid()) {
            FavoritesManager.refreshFavorites()
            lastRefreshMillis = now
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            /** the previous index that was selected. */
            private var previousIndex: Int = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Selecting the same page again is ignored; previousIndex starts at 0, the pager's
                // initial page.
                if (previousIndex == position) return
                adapter.getSectionPageAt(previousIndex)?.setLoadingState(false, false)
                // The page being left stops its loading state, and the new page starts it only
                // while the activity is resumed.
                adapter.getSectionPageAt(position)?.setLoadingState(activity.isActivityResumed(), false)
                previousIndex = position
                // The last index is the board-creation page, so reaching it logs that page's enter
                // usage.
                if (position == adapter.lastIndex) {
                    adapter.getBoardCreationView()?.submitEnterUsage()
                }

                // Remember the selected page in the model.
                if (isSectionsLoaded) {
                    // Page changes before the first section load leave the model untouched, so the
                    // target read by loadSection stays as it was.
                    if (position == adapter.lastIndex) {
                        model.target = "create_board"
                        model.targetSectionId = null
                    } else {
                        model.target = "section"
                        // Page 0 stores a null section id; loadSection passes that null to
                        // fetchSections, which then falls back to its other selection rules.
                        model.targetSectionId = if (position == 0) null else adapter.getSectionAt(position)?.remoteId
                    }
                }

                UserCommsManager.onPageChanged(activity, titleSlider.getCurrentSelected())
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Every Foreground event refreshes the adapter. The current page's onAppForegrounded runs
        // only if a Background event came first, and the flag is set on every background, not only
        // during board creation.
        AppStateHelper.events.doOnNext {
            if (it is util.ForegroundState.Event.Foreground) {
                adapter.requestRefresh()
                if (isBoardCreationPending) {
                    adapter.getSectionPageAt(adapter.currentPosition)?.onAppForegrounded()
                    isBoardCreationPending = false
                }
            } else if (it is util.ForegroundState.Event.Background) {
                isBoardCreationPending = true
            }
        }.bindToActivity(activity).subscribe()
    }

    override val view: View = contentView

    private fun loadSection(model: HomeCarouselActivity.HomeViewModel, restoredSectionId: String?) {
        // Priority is the model target, then the restored id, then the cover stories feed id. For
        // "create_board" the pager jumps to the last page at once and null is passed, so
        // fetchSections' isBoardCreationSelected check can keep that page if the adapter reports
        // it as current.
        val sectionId = when {
            model.target == "section" -> model.targetSectionId
            model.target == "create_board" -> {
                viewPager.setCurrentItem(adapter.lastIndex, false)
                null
            }
            restoredSectionId != null -> restoredSectionId
            else -> "auth/flipboard/coverstories"
        }

        fetchSections(sectionId)
    }

    private fun onCreateBoard(topic: TopicInfo) {
        // Anonymous users get an account prompt instead of creation. Accepting stores a retry of
        // this call with the same topic for runPendingCallback, and a failed login drops it; "not
        // now" only closes the dialog.
        if (AccountHelper.isAnonymousUser()) {
            UsageTracker.submitPromptShown(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val dialog = ActionDialog.buildWithTitleRes(activity, StringIds.create_account_prompt_title, StringIds.create_account_prompt_message)
                    .also {
                        it.setPrimaryActionRes(StringIds.create_account_button) {
                            UsageTracker.submitPromptAccepted(
                                    UsageEvent.EventDataType.create_account,
                                    UsageEvent.MethodEventData.anonymous_user
                            )

                            pendingCallback = { onCreateBoard(topic) }
                            AccountLoginActivity.startForResult(
                                    activity,
                                    "boards",
                                    allowSkip = false,
                                    requestCode = 1337
                            ) { loginResult ->
                                if (!loginResult.isSuccessful()) {
                                    pendingCallback = null
                                }
                            }
                        }
                        it.setSecondaryActionRes(StringIds.not_now_button)
                    }
            dialog.show()
            return
        }
        // Custom boards skip creation and go straight to customization.
        if (topic is BoardsRecyclerView.CustomBoardInfo) {
            MagazineActions.openBoardCustomization(activity, true, "home_carousel", topic.remoteid)
            return
        }
        // The loading dialog is dismissed in doFinally, so it closes after both success and error.
        val loadingDialog = LoadingDialogFragment().also { it.setMessage(StringIds.creating_board_message) }
        loadingDialog.showIfActive(activity, "creating_board")
        // A topic creates a board remotely, keeps the first result and logs creation usage with 1
        // on success or 0 on error. Any other entry becomes a local Section built from the topic's
        // fields with no network call.
        val observable: io.reactivex.rxjava3.core.Observable<Section> = if (topic.isTopic) {
            FlipboardManager.instance.flapClient.api.createBoardWithTopic(topic.title, topic.remoteid, listOf(topic.remoteid))
                    .map { Section(it.results.first()) }
                    .doOnNext { section ->
                        section.meta.rootTopic = topic.remoteid
                        UserSectionEvents.post(SectionCreatedEvent(FlipboardManager.instance.user, section.remoteId))
                        MagazineActions.submitBoardCreateUsage("topical_board", 1, "home_carousel", section.title)
                    }
                    .doOnError { MagazineActions.submitBoardCreateUsage("topical_board", 0, "home_carousel") }
        } else {
            io.reactivex.rxjava3.core.Observable.just(Section(topic.remoteid, "board", topic.title, topic.service, null, false))
        }
        // Runs on the IO scheduler for the created section: log exit usage, then follow its root
        // topic section if the user has it and doesn't follow it yet. Finally it adds the section
        // to favorites and emits whatever addFavorite emits.
        observable.subscribeOnIo().flatMap { section ->
            UsageEvents.newEvent(UsageEvent.EventAction.exit)
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.success, 1)
                    .submit()
            section.meta.rootTopic?.let { rootTopic ->
                // make sure that the user is following the topic for the board that was created (or already created)
                val relatedTopicSection = FlipboardManager.instance.user.findSection(rootTopic)
                if (relatedTopicSection != null && !relatedTopicSection.isFollowed()) {
                    FlipboardManager.instance.user.followSectionAsync(relatedTopicSection, true,
                            true, "find_your_passion", null, null, null, null)
                }
            }
            FavoritesManager.addFavorite(section, "board_creation").doOnNext {
                // canPersonalize is true only for a topic whose customizationType isn't "none". A
                // topic with "none" gives false, so scrollToPendingSection won't open
                // customization for it.
                pendingNewSection = NewlyAddedSection(section.remoteId, topic.isTopic && topic.customizationType != "none")
                MagazineActions.submitAddToHomeUsage(
                        section,
                        UsageEvent.EventDataType.add_to_home,
                        null,
                        "find_your_passion",
                        1)
            }.doOnError {
                MagazineActions.submitAddToHomeUsage(
                        section,
                        UsageEvent.EventDataType.add_to_home,
                        null,
                        "find_your_passion",
                        0)
            }
        }.observeOnMain().doFinally {
            loadingDialog.dismiss()
        }.doOnError { throwable ->
            if (throwable is ServiceStateException) {
                // A ServiceStateException shows the favorites-full alert, whose action retries
                // with the same topic; any other error shows a generic error dialog.
                showFavoritesFullAlert(activity, topic.title) {
                    onCreateBoard(topic)
                }
            } else {
                AlertDialogFragment().also {
                    it.setTitle(StringIds.error_title)
                    it.setMessage(StringIds.create_board_error_message)
                }.showIfActive(activity, "error_creating_board")
                throwable.printStackTrace()
            }
        }.subscribe(NoOpConsumer<Any>())
    }

    private fun onScrollPositionChanged(position: Float) {
        // Fades the edit button across scroll positions 0 to 0.8 and hides it from 0.8 on: at 0.79
        // it is still visible, at 0.8 it becomes INVISIBLE.
        editHomeButton.alpha = 1 - fractionBetween(position, 0f, 0.8f)
        editHomeButton.visibility = if (position >= 0.8f) View.INVISIBLE else View.VISIBLE
    }

    private fun fetchSections(sectionId: String? = null, onDone: (() -> Unit)? = null) {
        FavoritesManager.loadFavorites().subscribeOnIo().observeOnMain().doOnNext { (sections) ->
            val isBoardCreationSelected = adapter.currentPosition == adapter.lastIndex
            val currentSection = adapter.getSectionAt(adapter.currentPosition)

            adapter.setSections(sections)
            // This flag lets onPageSelected update the model and lets showSearchTooltip show the
            // tooltip immediately.
            isSectionsLoaded = true
            if (sectionId != null) {
                val index = adapter.indexOfSection(sectionId)
                if (index != -2) {
                    viewPager.setCurrentItem(index, false)
                }
            } else if (isBoardCreationSelected) {
                viewPager.setCurrentItem(adapter.lastIndex, false)
            } else if (currentSection != null) {
                val index = adapter.indexOfSection(currentSection.remoteId, false)
                if (index >= 0 && index < sections.size) {
                    viewPager.setCurrentItem(index, false)
                }
            }
            // onDone runs only after a successful load; on error the stack trace is printed and
            // onDone is skipped.
            onDone?.invoke()
        }.doOnError { it.printStackTrace() }.subscribe(NoOpConsumer<Any>())
    }

    private fun scrollToPendingSection() {
        // Reading and clearing the pending section means each created board is scrolled to at most
        // once.
        val newSection = pendingNewSection ?: return
        pendingNewSection = null
        // Jumps to the last page without animation, then scrolls from there to the new section's
        // index.
        viewPager.setCurrentItem(adapter.lastIndex, false)
        viewPager.scrollToPage(
                adapter.indexOfSection(newSection.remoteId),
                1500,
                action = {
                    val currentSection = adapter.getSectionAt(viewPager.currentItem)
                    when {
                        // A personalizable board is marked as fetching before customization opens.
                        // A magazine is instead prepared in the background, and any other section
                        // gets no follow-up.
                        newSection.canPersonalize && currentSection != null -> {
                            currentSection.setFetching(true)
                            BoardCustomizePresenter.show(
                                    activity,
                                    currentSection,
                                    UsageEvent.MethodEventData.cover,
                                    "find_your_passion")
                        }
                        currentSection != null && currentSection.isMagazine -> {
                            FlipboardManager.instance.flapClient.prepareMagazine(currentSection).subscribeOnIo().subscribe(NoOpConsumer<Any>())
                        }
                    }
                }
        )
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 1338 with RESULT_OK and non-null data is handled; a missing
        // magazine_id makes requireNotNull throw IllegalArgumentException.
        if (requestCode == 1338 && resultCode == Activity.RESULT_OK && data != null) {
            val magazineId = requireNotNull(data.getStringExtra("magazine_id"))
            val addToHome = data.getBooleanExtra("add_to_home", false)
            val magazineWasGroup = data.getBooleanExtra("magazine_was_group", false)
            if (addToHome) {
                // Same jump-then-scroll as scrollToPendingSection, without a follow-up action.
                viewPager.setCurrentItem(adapter.lastIndex, false)
                viewPager.scrollToPage(
                        adapter.indexOfSection(magazineId),
                        1500)
            }

            if (magazineWasGroup) {
                // The magazine is looked up among the user's magazines by remote id; if none
                // matches, no invite is opened.
                FlipboardManager.instance.user.magazines.find {
                    it.remoteid == magazineId
                }?.let {
                    MagazineActions.openMagazineInvite(it, activity, null, "magazine_create")
                }
            }
        }
    }

    fun runPendingCallback() {
        // Clearing after invoking means each stored callback runs at most once, and any callback
        // set during the invocation is cleared too.
        pendingCallback?.invoke()
        pendingCallback = null
    }

    /**
     * Writes the keys init reads: the current section id, which may be null, and an
     * elapsedRealtime timestamp for the age check. The page bundle and its index are saved only
     * when that page isn't loading.
     */
    fun onSaveInstanceState(outState: Bundle) {
        val currentSection = getCurrentSection()
        outState.putString(SAVED_SECTION_ID, currentSection?.remoteId)
        outState.putLong(SAVED_SECTION_ID_TIMESTAMP, SystemClock.elapsedRealtime())
        val currentSectionPageIndex = adapter.currentPosition
        val currentSectionPage = adapter.getSectionPageAt(currentSectionPageIndex)
        currentSectionPage?.let {
            if (!it.isLoading()) {
                outState.putBundle(SECTION_PRESENTER, it.getSavedBundle())
                outState.putInt(SECTION_PRESENTER_PAGE, currentSectionPageIndex)
            }
        }
    }

    fun showSearchTooltip() {
        // Before sections load, the request is only recorded; the favorites subscription calls
        // this again after the next load.
        if (isSectionsLoaded) {
            isTooltipPending = false
            // Only shown while the user has no favorites.
            if (FavoritesManager.favoriteCount == 0) {
                // Shown only with zero favorites and anchored to the board-creation page's title;
                // delivery marks the comm as seen.
                UserCommsManager.showTooltip(
                    activity = activity,
                    id = SEARCH_MORE_TOPICS_TOOLTIP_COMM_ID,
                    anchorView = titleSlider.getTitleViewAt(adapter.lastIndex),
                    onDelivered = {
                        UserCommSeenStore.setSeenUserComm(SEARCH_MORE_TOPICS_TOOLTIP_COMM_ID, true)
                    }
                )
            }
        } else {
            isTooltipPending = true
        }
    }

    override fun enter(type: String?, source: String?) {
        // isEntered makes enter and exit idempotent: repeated enter calls log the analytics event
        // and activate the adapter once until exit is called.
        if (!isEntered) {
            isEntered = true
            val bundle = Bundle()
            bundle.putString("source", source)
            FlipboardManager.instance.firebaseAnalytics.logEvent("home_carousel_enter", bundle)

            adapter.setActive(true)
        }
    }

    override fun exit() {
        if (isEntered) {
            isEntered = false
            adapter.setActive(false)
        }
    }

    fun getAdapter() = adapter

    fun getFeedItems() = adapter.getCurrentFeedItems()

    /**
     * Returns the adapter's analytics name for the current page, not a remote id.
     */
    fun getCurrentSectionId() = adapter.analyticsName(viewPager.currentItem)

    fun getCurrentSection() = adapter.getSectionAt(viewPager.currentItem)

    /**
     * Handles back button events if the current page uses this view.
     *
     * @return true if this view consumed the event, false if the parent should handle it.
     */
    fun onBackPressed(): Boolean {

        // Back handling is staged. If the current page's canReturnToTop() is false, the press goes
        // to returnToTopOfFeed; otherwise it moves the pager to page 0. Only then is false
        // returned so the parent handles it.
        val currentSectionPage = adapter.getSectionPageAt(adapter.currentPosition)
        if (currentSectionPage != null && !currentSectionPage.canReturnToTop()) {
            currentSectionPage.returnToTopOfFeed()
            return true
        } else if (viewPager.currentItem != 0) {
            viewPager.currentItem = 0
            return true
        }

        return false
    }

    /**
     * These keys are written by onSaveInstanceState and read back in init, so both sides must use
     * the same names.
     */
    companion object {
        private const val SAVED_SECTION_ID_TIMESTAMP = "saved_section_id_timestamp"
        private const val SAVED_SECTION_ID = "saved_section_id"
        private const val SECTION_PRESENTER = "section_presenter"
        private const val SECTION_PRESENTER_PAGE = "section_presenter_page"
        private const val SEARCH_MORE_TOPICS_TOOLTIP_COMM_ID = "search_more_topics_tooltip"

        /**
         * Process-wide, so the favorites refresh throttle in init spans every presenter instance.
         */
        private var lastRefreshMillis = 0L
    }

    /**
     * Created by onCreateBoard after the section is added to favorites and consumed once by
     * scrollToPendingSection.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)
}
