/*
 * Shows a bottom sheet where the user edits the topics of a board section or, for the
 * cover-stories section, the topics and magazines they follow. The companion show() builds the
 * presenter and passes its inflated content view to the activity's BottomSheetLayout. init then
 * wires the title, picker, tabs, debounced search, buttons and a dismissal listener, and starts
 * loading either the current board configuration or the user's followed items plus
 * recommendations. Picker changes update selectedTopics, which is diffed against the loaded
 * baseline savedTopics to enable Done. Saving either follows and unfollows sections locally or
 * sends a board update or create request, then waits for user sync before showing a toast and
 * dismissing. The nested classes and objects supply RxJava functions, consumers and listeners for
 * these chains.
 */
package flipboard.gui.board

import usage.UsageTracker
import android.content.DialogInterface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.google.android.material.tabs.TabLayout

import res.R

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import flipboard.activities.FlipboardActivity
import flipboard.gui.CancelableBottomSheetDialog
import flipboard.gui.CustomToast
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.lazyDimensionForView
import flipboard.io.FavoritesManager
import flipboard.model.BoardRanking
import flipboard.model.FeedSection
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceRequest
import flipboard.service.UserSession
import flipboard.service.ConfigProvider.getConfigSetting
import flipboard.service.FeedUpdater.updateFeed
import flipboard.service.FeedUpdater.refreshSections
import flipboard.toolbox.usage.UsageEvent

import util.bindTo

import java.util.concurrent.TimeUnit

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch


import app.messaging.NoOpConsumer

import dk.StringUtils
import util.format
import util.getThemeColor
import util.hideKeyboard
import app.rx.TextWatcherObservable
import util.observeOnMain
import util.observeOnUi
import toolbox.subscribeOnComputation
import util.subscribeOnIo
import util.RxUtils
import flipboard.io.IoEvent
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Metric
import com.flipboard.networking.flap.data.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.ConfigManager
import flipboard.service.UserSession.SyncState
import flipboard.util.FlipLogger
import kotlin.jvm.internal.Ref
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate

/**
 * Owns one sheet's view tree and editing state for a single section. parentBottomSheet is used
 * only during construction, to inflate into and to attach listeners. notifyDismissed receives the
 * succeeded flag when the sheet goes away.
 */
class BoardCustomizePresenter(
    private val section: Section,
    val flipboardActivity: FlipboardActivity,
    parentBottomSheet: BottomSheetLayout,
    private val navMethod: UsageEvent.MethodEventData?,
    private val navFrom: String,
    doneTextRes: Int,
    cancelTextRes: Int,
    notifyDismissed: (Boolean) -> Unit,
) {

    companion object {
        /**
         * Entry point. It dismisses whatever sheet the activity is showing first, so the new
         * presenter's dismissal listener is not fired by that older sheet closing, then shows the
         * new content in a peeked state.
         */
        fun show(
            activity: FlipboardActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            doneTextRes: Int = R.string.done_button,
            cancelTextRes: Int = R.string.cancel_button,
            onSheetDismissedCallback: (Boolean) -> Unit = {},
        ) {
            activity.bottomSheetLayout.dismissSheet()
            val parentBottomSheet = activity.bottomSheetLayout
            val presenter =
                BoardCustomizePresenter(
                    section,
                    activity,
                    parentBottomSheet,
                    navMethod,
                    navFrom,
                    doneTextRes,
                    cancelTextRes,
                    onSheetDismissedCallback,
                )
            val buttonsContainer = presenter.buttonsContainer
            val bottomSheetLayout = activity.bottomSheetLayout
            // The peek translation is two thirds of the layout height, so a 1800 px tall layout
            // peeks the sheet at 1200 px.
            bottomSheetLayout.setPeekSheetTranslation(bottomSheetLayout.height * 2f / 3f)
            activity.bottomSheetLayout.showWithSheetView(
                presenter.contentView,
                object : BaseViewTransformer() {
                    // translation minus maxTranslation is zero when the sheet is fully expanded
                    // and negative while it only peeks. For example, max 1800 and translation 1200
                    // give -600, which lifts the buttons by the hidden height.
                    override fun transformView(
                        translation: Float,
                        maxTranslation: Float,
                        peekedTranslation: Float,
                        parent: BottomSheetLayout,
                        view: View,
                    ) {
                        // keep the buttons at the bottom of the visible part of the sheet
                        buttonsContainer.translationY = translation - maxTranslation
                    }
                },
            )
            // The shown event is tracked only after the sheet view has been handed to the layout,
            // and it carries the section's current subsections.
            trackBoardCustomizeShown(section, navFrom, section.tocSection.subsections)
        }
    }

    /**
     * Inflated against the sheet so layout params resolve, but not attached. The bottom sheet adds
     * it in showWithSheetView.
     */
    val contentView: View =
        LayoutInflater.from(flipboardActivity).inflate(R.layout.board_customize_sheet, parentBottomSheet, false)
    private val topicPicker = contentView.findViewById<TopicPickerCloud>(R.id.topic_customize_picker)
    private val titleView = contentView.findViewById<TextView>(R.id.topic_customize_title)
    private val subtitleView = contentView.findViewById<TextView>(R.id.topic_customize_subtitle)
    private val searchBar = contentView.findViewById<FLSearchEditText>(R.id.topic_customize_search_bar)
    private val searchIcon = contentView.findViewById<View>(R.id.topic_customize_search_icon)
    private val searchWrapper = contentView.findViewById<LinearLayout>(R.id.topic_customize_search_wrapper)
    private val backButton = contentView.findViewById<View>(R.id.topic_customize_nav_back_button)
    private val buttonsContainer = contentView.findViewById<View>(R.id.topic_customize_buttons_container)
    private val cancelButton = contentView.findViewById<TextView>(R.id.topic_customize_cancel)
    private val doneButton = contentView.findViewById<IconButton>(R.id.topic_customize_done)
    private val maestraButton = contentView.findViewById<ImageButton>(R.id.customize_maestra)
    private val tabLayout = contentView.findViewById<TabLayout>(R.id.topic_customize_tab_layout)
    /**
     * Read lazily from a dimension resource on first use. It only feeds the column width
     * arithmetic in init.
     */
    private val spanCount by contentView.lazyDimensionForView(R.dimen.topic_picker_spacing)

    /**
     * Baseline from the last load: topics the board or user already has. computeTopicDiff compares
     * selectedTopics against it to decide what a save adds and removes.
     */
    private var savedTopics: Set<TopicInfo> = emptySet()
    /**
     * Current picker state. It starts equal to savedTopics after each load and is replaced
     * whenever the picker reports a non-quasi topic change.
     */
    var selectedTopics: Set<TopicInfo> = emptySet()
    /**
     * Stays null when no matching board was found. updateSelectedTopics then creates a board
     * instead of updating one, and treats that as a creation when the response arrives.
     */
    private var boardId: String? = null
    /**
     * Reported as the comma-joined target_id in logEditEvent, and refreshed from the save
     * response.
     */
    private var targetTopics: List<TopicInfo> = emptyList()
    /**
     * Root topic of the board. It is filtered out of every picker list and search result, and is
     * sent when fetching customization groups or creating a board.
     */
    private var rootTopicRemoteId: String? = null
    /**
     * Set only when a board save returns a result. It is passed to notifyDismissed and recorded as
     * the success field of the edit event.
     */
    private var succeeded = false
    private var boardCreated = false
    private val sectionTitle = section.title ?: flipboardActivity.getString(R.string.placeholder_title)
    /**
     * -1 until a board is loaded. It is then overwritten from the board response or the exclusion
     * fetch and sent with updates so the server can check it.
     */
    private var boardVersion = -1
    /**
     * Holds the subscription of the delayed refresh chain in updateSuggestedSections so sheet
     * dismissal can cancel it.
     */
    private var disposable: io.reactivex.rxjava3.disposables.Disposable? = null
    /**
     * Remote ids already queued for a cover refresh. The fallback pick in updateSuggestedSections
     * skips them, so the same magazines are not requested again.
     */
    private val addedSectionIds = mutableListOf<String>()

    init {
        val personalizeFormatString = flipboardActivity.getString(R.string.personalize_tune_board_title_format)
        // Cover stories show the bare title, while other sections get a leading # to read as a
        // topic.
        val topicTitleArg =
            if (section.isCoverStories) {
                sectionTitle
            } else {
                "#$sectionTitle"
            }
        val formattedSubscriptText = SpannableString.valueOf(format(personalizeFormatString, topicTitleArg))
        // The span starts where %s sits in the unformatted string and covers the argument's
        // length. For example, "Tune %s" with "#News" colours characters 5 to 10. This relies on
        // the text before the placeholder being unchanged by formatting.
        val headingIndex = personalizeFormatString.indexOf("%s")
        val colorSpan =
            ForegroundColorSpan(
                flipboardActivity.getThemeColor(R.attr.brandColor),
            )
        formattedSubscriptText.setSpan(
            colorSpan,
            headingIndex,
            headingIndex + topicTitleArg.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
        )
        titleView.text = formattedSubscriptText

        subtitleView.text =
            if (section.isCoverStories) {
                flipboardActivity.getString(R.string.personalize_for_you_subtitle)
            } else {
                flipboardActivity.getString(R.string.personalize_board_subtitle_format, sectionTitle)
            }

        // Usable width is the screen width minus the picker's horizontal padding, for example 1080
        // - 16 - 16 = 1048.
        val topicContentWidth =
            StringUtils.getScreenWidth() - topicPicker.paddingLeft - topicPicker.paddingRight
        // Subtracts three times the dimension value, so 1048 with a value of 8 gives a maximum
        // column width of 1024.
        val maxColumnWidth = (topicContentWidth - spanCount * 3)
        topicPicker.setupTopicPicker(
            maxColumnWidth,
            topicContentWidth,
            R.layout.topic_picker_item_topic,
            R.layout.topic_picker_item_magazine,
            if (section.isCoverStories) {
                R.string.personalize_for_you_picker_header
            } else {
                R.string.personalize_board_picker_header
            },
            R.string.personalize_picker_more_header,
            section.isCoverStories,
        )

        // Tabs are hidden by default and made visible only in the cover-stories branch below.
        tabLayout.visibility = View.GONE
        if (section.isCoverStories) {
            (searchWrapper.layoutParams as LinearLayout.LayoutParams).apply {
                bottomMargin = 0
                searchWrapper.layoutParams = this
            }
            val forYouTab = tabLayout.newTab()
            forYouTab.setText(flipboardActivity.getText(R.string.personalize_tab_following))
            val followingTab = tabLayout.newTab()
            followingTab.setText(flipboardActivity.getText(R.string.personalize_tab_more_to_follow))
            // The tab added first sits at position 0. Both here and in the listener, position 0
            // pairs with MORE_TO_FOLLOW_ONLY and position 1 with FOLLOWING_ONLY.
            tabLayout.addTab(followingTab)
            tabLayout.addTab(forYouTab)
            topicPicker.setTabDisplayMode(TopicPickerList.TabDisplayMode.MORE_TO_FOLLOW_ONLY)
            // Position 0 is selected before the listener is attached, so this initial selection
            // logs no usage event.
            tabLayout.getTabAt(0)?.select()
            tabLayout.addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    // Every tab switch changes the picker's display mode and submits one enter
                    // event whose type matches the mode chosen.
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        val forYouEvent =
                            UsageEvent.create(
                                UsageEvent.EventAction.enter,
                                UsageEvent.EventCategory.personalize_for_you,
                            )
                        if (tab?.position == 0) {
                            topicPicker.setTabDisplayMode(TopicPickerList.TabDisplayMode.MORE_TO_FOLLOW_ONLY)
                            forYouEvent.set(
                                UsageEvent.CommonEventData.type,
                                UsageEvent.EventDataType.more_to_follow,
                            )
                        } else {
                            topicPicker.setTabDisplayMode(TopicPickerList.TabDisplayMode.FOLLOWING_ONLY)
                            forYouEvent.set(
                                UsageEvent.CommonEventData.type,
                                UsageEvent.EventDataType.following,
                            )
                        }
                        forYouEvent.submit()
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {
                    }
                },
            )
            tabLayout.visibility = View.VISIBLE

            // Passing false lets the first load also queue cover refreshes for magazines.
            // Recommendations load in parallel and are filtered against savedTopics.
            updateFollowedItemsInForYou(false)
            loadRecommendations()
        } else {
            // Board sections load the existing board first; that chain then loads the
            // customization groups.
            loadCurrentBoard()
        }
        // Both sets are still empty at this point, so Done starts disabled.
        updateDoneButton()

        topicPicker.onSelectedTopicsChangedListener = (
            object : TopicPickerCloud.OnSelectedTopicsChangedListener {
                override fun onTopicsChanged(
                    currentSelectedTopics: Map<String, TopicInfo>,
                    topicInfo: TopicInfo,
                    added: Boolean,
                ) {
                    // A quasi topic does not change the selection. Tapping it switches the sheet
                    // into search mode and redraws the picker instead.
                    if (topicInfo.isQuasiTopic()) {
                        applySearchMode(true)
                        topicPicker.refreshTopicPickerList()
                    } else {
                        selectedTopics = currentSelectedTopics.values.toSet()
                        updateDoneButton()
                    }
                }
            }
        )

        // Gaining focus enters search mode and expands the sheet. Losing focus is ignored.
        searchBar.setOnFocusChangeListener { v, hasFocus ->
            onSearchFocusChanged(parentBottomSheet, v, hasFocus)
        }
        // Text changes are debounced for 250 ms, so typing "tech" quickly issues one request for
        // the final text rather than four.
        TextWatcherObservable.textChanges(searchBar)
            .debounce(250, TimeUnit.MILLISECONDS)
            .observeOnMain()
            .flatMap { text ->
                val query = text.toString().trim()
                // A blank query such as "  " trims to empty and emits nothing. It only redraws the
                // picker while the bar has focus, or resets it once the bar has lost focus.
                if (query.isNotEmpty()) {
                    if (section.isCoverStories) {
                        // Cover stories search everything, with a limit equal to the larger of the
                        // two display counts. For example, 5 magazines and 10 topics give a limit
                        // of 10; SearchResultsToTopicMapper-style capping per category is not
                        // applied here.
                        FlipboardManager.instance.flapClient
                            .searchForYou(
                                query,
                                max(
                                    getConfigSetting().forYouSearchMagazineDisplayCount,
                                    getConfigSetting().forYouSearchTopicDisplayCount,
                                ),
                            ).map { results ->
                                results.onEach { result ->
                                    result.isSelected = selectedTopics.any { it.remoteid == result.remoteid }
                                }
                            }.onErrorReturn { emptyList() }
                    } else {
                        // Board sections search topics only.
                        FlipboardManager.instance.flapClient
                            .search(query, "topic")
                            .observeOnMain()
                            .map { results ->
                                results.onEach { result ->
                                    result.isSelected = selectedTopics.any { it.remoteid == result.remoteid }
                                }
                            }.onErrorReturn { emptyList() }
                    }.doOnNext { results -> topicPicker.setSearchResults(results, null, null) }
                } else {
                    if (searchBar.isFocused) {
                        topicPicker.refreshTopicPickerList()
                    } else {
                        topicPicker.resetPicker()
                    }
                    Observable.empty<List<TopicInfo>>()
                }
            }.subscribe(NoOpConsumer())

        // The back button leaves search mode. backClickProvider routes the system back press here
        // while searching.
        backButton.setOnClickListener {
            onClearSearchClicked(it)
        }

        // Labels come from the caller, so the same sheet can show different button texts.
        cancelButton.setText(cancelTextRes)
        cancelButton.setOnClickListener { onCancelClicked(parentBottomSheet, it) }

        doneButton.setText(doneTextRes)
        doneButton.setOnClickListener { onDoneClicked(parentBottomSheet, it) }

        // Runs once on dismissal. It cancels a pending cover refresh, drops the back-press hook,
        // reports whether a save succeeded, and unregisters itself so later sheets on the same
        // layout do not trigger it.
        parentBottomSheet.addOnSheetDismissedListener(
            object : com.flipboard.bottomsheet.OnSheetDismissedListener {
                override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                    disposable?.dispose()
                    flipboardActivity.removeOnBackPressedListener(backClickProvider)
                    notifyDismissed(succeeded)
                    bottomSheetLayout.removeOnSheetDismissedListener(this)
                }
            },
        )

        // The button that opens the exclusion and ranking dialog appears only when isFleaUser() is
        // true for the current user.
        if (FlipboardManager.instance.currentUser.isFleaUser()) {
            maestraButton.visibility = View.VISIBLE
            maestraButton.setOnClickListener { onMaestraClicked(it) }
        } else {
            maestraButton.visibility = View.GONE
        }
    }

    /**
     * Lazy so the same listener instance is added and removed. It consumes the back press by
     * returning true after clicking the back button, which clears the search.
     */
    private val backClickProvider by lazy {
        FlipboardActivity.OnBackPressedListener {
            backButton.performClick()
            true
        }
    }

    /**
     * Search mode shows the back button and hides the search icon. Tabs are visible only outside
     * search and only for cover stories.
     */
    private fun applySearchMode(searching: Boolean) {
        backButton.visibility = if (searching) View.VISIBLE else View.GONE
        searchIcon.visibility = if (searching) View.GONE else View.VISIBLE
        tabLayout.visibility = if (!searching && section.isCoverStories) View.VISIBLE else View.GONE

        if (searching) {
            // While searching, the system back press leaves search instead of closing the sheet.
            flipboardActivity.addOnBackPressedListener(backClickProvider)
            searchBar.requestFocus()
            StringUtils.showSoftKeyboard(searchBar.context, searchBar, 0)
        } else {
            flipboardActivity.removeOnBackPressedListener(backClickProvider)
        }
    }

    // first: topics to add, second: topics to remove
    private fun computeTopicDiff(): Pair<Set<TopicInfo>, Set<TopicInfo>> {
        val topicsToAdd = selectedTopics.subtract(savedTopics)
        val topicsToRemove = savedTopics.subtract(selectedTopics)
        return Pair(topicsToAdd, topicsToRemove)
    }

    /**
     * Positive-button handler of the unfavorite confirmation. The dialog and button arguments are
     * ignored, and the save uses the current boardVersion.
     */
    private fun onSaveConfirmed(
        topicsToRemove: Set<TopicInfo>,
        topicsToAdd: Set<TopicInfo>,
        parentBottomSheet: BottomSheetLayout,
        dialog: DialogInterface,
        which: Int,
    ) {
        updateSelectedTopics(topicsToRemove, topicsToAdd, boardVersion, parentBottomSheet)
    }

    /**
     * A section that is a board fetches only its own board by id; any other section fetches all
     * boards. Either way the last result whose root topic matches the section's meta root topic,
     * or else its remote id, is taken as the current configuration.
     */
    private fun loadCurrentBoard() {
        val sectionBoardsReq =
            if (section.isBoard()) {
                FlipboardManager.instance.flapClient.client.getBoardsByIds(section.boardId)
            } else {
                FlipboardManager.instance.flapClient.client.getBoards()
            }
        sectionBoardsReq
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { response ->
                val config =
                    response.results.findLast { subsection ->
                        subsection.rootTopic?.remoteid?.let {
                            Section.isSameRemoteId(
                                it,
                                section.meta.rootTopic ?: section.remoteId,
                            )
                        } == true
                    }
                if (config != null) {
                    boardId = config.boardId
                    // Existing subsections start selected. The root topic is hidden from the
                    // picker but kept in savedTopics, so it never shows up in the diff.
                    config.subsections.forEach { it.isSelected = true }
                    targetTopics = config.subsections
                    rootTopicRemoteId = config.rootTopic?.remoteid
                    topicPicker.setTopicsAndMagazines(
                        config.subsections.filter { it.remoteid != rootTopicRemoteId },
                        emptyList(),
                    )
                    savedTopics = config.subsections.toSet()
                    selectedTopics = savedTopics
                    boardVersion = config.version
                } else {
                    rootTopicRemoteId = section.remoteId
                }
            }.doOnComplete {
                // Customization groups load only after the board request completes, because they
                // need rootTopicRemoteId.
                loadBoardCustomization()
            }.doOnError { error ->
                ErrorToastConsumer(this).accept(error)
                clearSectionLoading()
            }.subscribe(NoOpConsumer())
    }

    private fun loadBoardCustomization() {
        // Shared between the mapper and the consumer. The mapper records whether the response had
        // exactly one group before its groups are emitted one by one, and the consumer reads it to
        // choose each group's label.
        val useSingleHeader = Ref.BooleanRef()
        FlipboardManager.instance.flapClient.client
            .getCustomizeBoard(rootTopicRemoteId)
            .subscribeOnIo()
            .flatMap(CustomizeBoardResponseMapper(useSingleHeader))
            .observeOnMain()
            .doOnNext(TopicGroupConsumer(this, useSingleHeader))
            .doFinally {
                // doFinally clears the loading flag after completion, error or disposal alike.
                clearSectionLoading()
            }.subscribe(NoOpConsumer())
    }

    private fun clearSectionLoading() {
        section.setLoading(false)
    }

    /**
     * Requests recommended topics and magazines with counts taken from config, then fetches the
     * magazines' follower data before filling the picker.
     */
    private fun loadRecommendations() {
        FlipboardManager.instance.flapClient
            .getForYouRecommendations(
                getConfigSetting().forYouRecommendedTopicDisplayCount,
                getConfigSetting().forYouRecommendedMagazineDisplayCount,
            ).subscribeOnIo()
            .observeOnUi()
            .doOnNext { response ->
                val sections: List<FeedSection> =
                    response.stream
                        ?.firstOrNull { it.isRecommendedTopics }
                        ?.items
                        ?.mapNotNull { it.section }
                        ?.filter { section ->
                            // Filter out any topics that are already followed
                            section.remoteid?.let { remoteId ->
                                savedTopics.none {
                                    Section.isSameRemoteId(
                                        remoteId,
                                        it.remoteid,
                                    )
                                }
                            } ?: true
                        }
                        ?: emptyList()

                // Magazines are filtered the same way against savedTopics, using the first stream
                // entry flagged as recommended magazines.
                val magazines: List<FeedSection> =
                    response.stream
                        ?.firstOrNull { it.isRecommendedMagazines }
                        ?.items
                        ?.mapNotNull { it.section }
                        ?.filter { section ->
                            // Filter out any magazines that are already followed
                            section.remoteid?.let { remoteId ->
                                savedTopics.none {
                                    Section.isSameRemoteId(
                                        remoteId,
                                        it.remoteid,
                                    )
                                }
                            } ?: true
                        }
                        ?: emptyList()
                // Only magazines that have a socialId are looked up. FollowerCountUpdater still
                // builds tiles for every filtered topic and magazine.
                FlipboardManager.instance.fetchMagazines(
                    magazines.mapNotNull { it.socialId },
                    FollowerCountUpdater(this, sections, magazines),
                )
            }.subscribe(NoOpConsumer())
    }

    /**
     * Logs one magazine edit event. success is 1 or 0 from succeeded, and target_id joins the
     * target remote ids with commas, for example "a,b".
     */
    private fun logEditEvent() {
        val usageEvent =
            UsageTracker.createEvent(
                UsageEvent.EventCategory.magazine,
                UsageEvent.EventAction.edit,
                section,
                null,
                null,
            )
        usageEvent.set(UsageEvent.CommonEventData.success, if (succeeded) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
        usageEvent.set(UsageEvent.CommonEventData.method, navMethod)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(
            UsageEvent.CommonEventData.target_id,
            targetTopics.joinToString(",") { it.remoteid },
        )
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        usageEvent.submit()
    }

    /**
     * Fetches the board again to get current exclusions, ranking and version, then shows a
     * checklist of exclusion candidates plus a ranking spinner in a separate bottom sheet dialog.
     */
    private fun showExclusionDialog() {
        FlipboardManager.instance.flapClient.client
            .getBoardsByIds(section.boardId)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { response ->
                val currResp = response.results.firstOrNull()
                val rootTopic = currResp?.rootTopic?.remoteid
                val curRanking = currResp?.ranking ?: BoardRanking.PERSONALIZED
                var selectedRanking = curRanking
                // Maps a topic remote id to whether it is excluded. It is seeded with one
                // unexcluded entry: a fixed key for the cover-stories remote id, the root topic
                // otherwise, or nothing when there is no root. Each current exclusion is then
                // added as true.
                val excluded: MutableMap<String, Boolean> =
                    if (section.remoteId == "auth/flipboard/coverstories") {
                        mutableMapOf("flipboard/maestra%2Fcf" to false)
                    } else if (rootTopic != null) {
                        mutableMapOf(rootTopic to false)
                    } else {
                        mutableMapOf()
                    }

                // Overwrites the presenter's version with the fetched one, or 0 when the response
                // has no result, so the exclusion save sends this value.
                boardVersion = currResp?.version ?: 0
                val excludedTopics = currResp?.excludedSubsections ?: emptyList()
                val boardExclusions = excludedTopics.map { it.remoteid }
                boardExclusions.forEach { topic ->
                    excluded[topic] = true
                }
                // A fixed key order, so list positions, labels and map entries stay aligned.
                val keys = excluded.keys.toTypedArray()

                val sheet = CancelableBottomSheetDialog(flipboardActivity)

                val view =
                    LayoutInflater.from(flipboardActivity).inflate(R.layout.board_exclusions_dialog, null)
                val list = view.findViewById<ListView>(R.id.board_exclusions_list)
                val labels =
                    keys
                        .map {
                            if (it == rootTopic) {
                                "Exclude Root Topic $it"
                            } else {
                                "Exclude $it"
                            }
                        }.toTypedArray()
                list.adapter =
                    object : ArrayAdapter<String>(
                        flipboardActivity,
                        android.R.layout.simple_list_item_multiple_choice,
                        labels,
                    ) {
                        // Each row's checked state is re-applied from the map whenever the row is
                        // drawn, so recycled rows show the right state.
                        override fun getView(
                            position: Int,
                            convertView: View?,
                            parent: ViewGroup,
                        ): View {
                            val itemView = super.getView(position, convertView, parent)
                            list.setItemChecked(position, excluded[keys[position]] == true)
                            return itemView
                        }
                    }
                list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
                // A tap copies the list's new checked state back into the map that saveExclusions
                // reads.
                list.onItemClickListener =
                    AdapterView.OnItemClickListener { _, _, position, _ ->
                        excluded[keys[position]] = list.isItemChecked(position)
                    }

                // Offers every BoardRanking value and preselects the current one. It falls back to
                // PERSONALIZED when the response had no result.
                val rankingSpinner = view.findViewById<Spinner>(R.id.board_ranking_spinner)
                val rankings = BoardRanking.values()
                val adapter =
                    ArrayAdapter(
                        flipboardActivity,
                        android.R.layout.simple_list_item_1,
                        android.R.id.text1,
                        rankings.map { it.display },
                    )
                rankingSpinner.adapter = adapter
                rankingSpinner.setSelection(rankings.indexOf(selectedRanking))

                rankingSpinner.onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            itemView: View?,
                            position: Int,
                            id: Long,
                        ) {
                            selectedRanking = rankings[position]
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }
                    }

                val okButton = view.findViewById<Button>(R.id.board_exclusions_save)
                // Passes the dialog's collected state together with the ranking and exclusions
                // that were in effect when the dialog opened, so only changes are sent.
                okButton.setOnClickListener {
                    saveExclusions(sheet, excluded, selectedRanking, curRanking, boardExclusions)
                }
                okButton.text = flipboardActivity.getString(R.string.save_button)

                val cancelButton = view.findViewById<Button>(R.id.board_exclusions_cancel)
                cancelButton.setOnClickListener {
                    sheet.dismiss()
                }
                cancelButton.text = flipboardActivity.getString(R.string.cancel_button)

                sheet.setContentView(view)
                sheet.show()
            }.doOnError { error ->
                CustomToast.showErrorToastOnActivity(flipboardActivity, flipboardActivity.getString(R.string.generic_error_message))
            }.subscribe(NoOpConsumer())
    }

    /**
     * Closes the dialog and turns the checkbox map into two change lists. For example, existing
     * exclusions [x] and a map {r: true, x: false} give exclude [r] and include [x].
     */
    private fun saveExclusions(
        sheet: CancelableBottomSheetDialog,
        excluded: Map<String, Boolean>,
        selectedRanking: BoardRanking,
        currentRanking: BoardRanking,
        boardExclusions: List<String>,
    ) {
        sheet.dismiss()
        val topicsToExclude = ArrayList<String>()
        val topicsToInclude = ArrayList<String>()
        for ((topic, isExcluded) in excluded) {
            if (isExcluded) {
                if (!boardExclusions.contains(topic)) {
                    topicsToExclude.add(topic)
                }
                continue
            }
            if (boardExclusions.contains(topic)) {
                topicsToInclude.add(topic)
            }
        }
        // A request is sent only if something changed. The ranking goes as the lowercase enum
        // name.
        if (topicsToExclude.isNotEmpty() || topicsToInclude.isNotEmpty() || selectedRanking != currentRanking) {
            FlipboardManager.instance.flapClient.client
                .updateBoardExclusionsAndRanking(
                    section.boardId,
                    topicsToExclude,
                    topicsToInclude,
                    selectedRanking.name.lowercase(),
                    boardVersion,
                ).subscribeOnIo()
                .doFinally { updateFeed(section, true, false) }
                .doOnError {
                    CustomToast.showErrorToastOnActivity(
                        flipboardActivity,
                        flipboardActivity.getString(R.string.generic_error_message),
                    )
                }.subscribe(NoOpConsumer())
        }
    }

    /**
     * Done is enabled only when the diff is non-empty. When disabled it is dimmed to 60 percent
     * opacity.
     */
    private fun updateDoneButton() {
        val (topicsToAdd, topicsToRemove) = computeTopicDiff()
        val isEnabled = topicsToAdd.isNotEmpty() || topicsToRemove.isNotEmpty()
        doneButton.isEnabled = isEnabled
        doneButton.alpha = if (isEnabled) 1f else 0.6f
    }

    /**
     * Builds the cover-stories baseline off the main thread from the user's followed topic and
     * magazine sections, all marked selected; magazines also carry the author's display name. The
     * picker is then updated on Main.
     */
    private fun updateFollowedItemsInForYou(showRefreshed: Boolean) {
        flipboardActivity.lifecycleScope.launch(Dispatchers.Default) {
            val directTopics =
                FlipboardManager.instance.user.sections.filter { section -> section.isTopic() }.map { section ->
                    TopicInfo(section.tocSection).apply { isSelected = true }
                }
            val followedMagazines = FlipboardManager.instance.user.sections.filter { section -> section.isMagazine() }
            val personalizedMagazines =
                followedMagazines.map { section ->
                    TopicInfo(
                        section.tocSection,
                    ).apply {
                        isSelected = true
                        author = section.authorDisplayName
                    }
                }

            val followedDrafts = directTopics + personalizedMagazines

            // Replaces targetTopics, savedTopics and selectedTopics together, so right after a
            // reload the diff is empty and Done is disabled.
            targetTopics = followedDrafts
            savedTopics = followedDrafts.toSet()
            selectedTopics = savedTopics

            launch(Dispatchers.Main) {
                topicPicker.setTopicsAndMagazines(directTopics, personalizedMagazines)
                // Only the first load queues cover refreshes. The reload that runs after a refresh
                // passes true, which keeps it from starting another refresh round.
                if (!showRefreshed) {
                    updateSuggestedSections(followedMagazines)
                }
            }
        }
    }

    /**
     * Picks up to six followed magazine sections whose tiles lack an author or an image, refreshes
     * them, and reloads the followed items two seconds later.
     */
    private fun updateSuggestedSections(list: List<Section>) {
        val layoutManager = topicPicker.layoutManager as GridLayoutManager
        // -1 means nothing is laid out yet. In that case the visible-tile pass is skipped and the
        // fallback below decides.
        val first = layoutManager.findFirstVisibleItemPosition()
        var suggestedTiles: List<Section> = emptyList()
        if (first > -1) {
            val tilesMissingCovers =
                topicPicker.topicPickerList
                    ?.items()
                    ?.subList(first, layoutManager.findLastVisibleItemPosition() + 1)
                    ?.filterIsInstance<TopicPickerList.MagazineTile>()
                    ?.filter {
                        !(it.topicInfo().author != null && it.topicInfo().tileImage != null)
                    }?.take(6)
                    ?: emptyList()
            suggestedTiles =
                list.filter { section ->
                    tilesMissingCovers.any { it.topicInfo().remoteid == section.remoteId }
                }
        }

        // nothing visible needs an update, take the first sections that do
        if (suggestedTiles.isEmpty()) {
            suggestedTiles =
                list.filter {
                    !(it.authorDisplayName != null && it.tocSection.image != null ||
                        addedSectionIds.contains(it.remoteId))
                }.take(6)
        }

        if (suggestedTiles.isNotEmpty()) {
            // Recording the ids before the refresh starts lets later fallback picks skip sections
            // already queued.
            addedSectionIds.addAll(suggestedTiles.map { it.remoteId })

            // Serialized because the subject is handed to refreshSections as its emitter. The
            // chain ends 2 seconds after the subject finishes, and doFinally then reloads the
            // followed items with showRefreshed true.
            val updateFeedSubject = io.reactivex.rxjava3.subjects.PublishSubject.create<List<Section>>().toSerialized()
            updateFeedSubject
                .bindTo(flipboardActivity)
                .delay(2, TimeUnit.SECONDS)
                .subscribeOnIo()
                .observeOnMain()
                .doOnSubscribe { disposable = it }
                .doFinally { updateFollowedItemsInForYou(true) }
                .doOnError { it.printStackTrace() }
                .subscribe(NoOpConsumer())
            // The refresh reports into updateFeedSubject, which drives the delayed reload above.
            refreshSections(suggestedTiles, false, false, 0, emitter = updateFeedSubject)
        }
    }

    /**
     * Validates the selection, then either asks for confirmation, closes the sheet, or saves.
     */
    private fun onDoneClicked(
        parentBottomSheet: BottomSheetLayout,
        view: View,
    ) {
        // Sections that require topics refuse an empty selection with an error toast and stay
        // open.
        if (section.requiresTopics() && selectedTopics.isEmpty()) {
            CustomToast.showErrorToastOnActivity(flipboardActivity, flipboardActivity.getString(R.string.personalize_select_topic_error))
        } else {
            val (topicsToAdd, topicsToRemove) = computeTopicDiff()
            // Removed items that are currently favorites need confirmation, because saving would
            // unfavorite them.
            val mags =
                topicsToRemove.filter {
                    FavoritesManager.containsRemoteId(it.remoteid)
                }
            val hasFavoritesToDelete = mags.isNotEmpty()
            if (hasFavoritesToDelete) {
                // Titles are joined one per line after a blank line. For example, A and B become
                // "\n\nA\nB\n", appended to the singular or plural message depending on the count.
                val list = mags.joinToString("\n", "\n\n", "\n") { it.title }
                MaterialAlertDialogBuilder(contentView.context)
                    .setTitle(R.string.personalize_unfavorite_title)
                    .setMessage(
                        contentView.context.getString(
                            if (mags.size > 1) {
                                R.string.personalize_unfavorite_topics_message
                            } else {
                                R.string.personalize_unfavorite_topic_message
                            },
                        ) + list,
                    ).setPositiveButton(
                        R.string.unfavorite_button,
                    ) { dialog, which ->
                        onSaveConfirmed(
                            topicsToRemove,
                            topicsToAdd,
                            parentBottomSheet,
                            dialog,
                            which,
                        )
                    }.setNegativeButton(R.string.go_back_button, null)
                    .setOnDismissListener { dialog -> showSheetView(parentBottomSheet, dialog) }
                    .show()
                // The sheet is hidden while the dialog shows. The dialog's dismiss listener makes
                // it visible again on any outcome.
                parentBottomSheet.sheetView.visibility = View.GONE
            } else if (topicsToAdd.isEmpty() && topicsToRemove.isEmpty()) {
                parentBottomSheet.dismissSheet()
            } else {
                updateSelectedTopics(
                    topicsToRemove,
                    topicsToAdd,
                    boardVersion,
                    parentBottomSheet,
                )
            }
        }
    }

    private fun onMaestraClicked(view: View) {
        showExclusionDialog()
    }

    /**
     * Puts the Done button into its loading state and builds one save stream for the section type.
     * The stream is then mapped through the sync wait, and both completion and error end in
     * onSaveComplete.
     */
    private fun updateSelectedTopics(
        topicsToRemove: Set<TopicInfo>,
        topicsToAdd: Set<TopicInfo>,
        version: Int,
        parentBottomSheet: BottomSheetLayout,
    ) {
        doneButton.showLoading(null)
        doneButton.isEnabled = false

        val branchReq =
            if (section.isCoverStories) {
                // Removed items that are favorites and resolve to topic sections are unfavorited
                // as a batch before the other changes are applied.
                val followedDirect =
                    topicsToRemove
                        .filter { topic ->
                            FavoritesManager.containsRemoteId(
                                topic.remoteid,
                            )
                        }.map {
                            FlipboardManager.instance.user.getSectionById(it.remoteid)
                        }.filter { section ->
                            section.isTopic()
                        }
                val lazyObservable =
                    Observable.fromCallable {
                        applyTopicChanges(
                            topicsToRemove,
                            topicsToAdd,
                            this,
                        )
                    }
                // unfavorite the followed topics first, then apply the changes
                if (followedDirect.isNotEmpty()) {
                    FavoritesManager
                        .removeFavorites(followedDirect, "personalize_sheet")
                        .flatMap { lazyObservable }
                } else {
                    lazyObservable
                }.subscribeOnComputation()
            } else {
                (boardId?.let {
                    // An empty id list is sent as null rather than as an empty list.
                    val addedIds = topicsToAdd.map { topic -> topic.remoteid }
                    val removedIds = topicsToRemove.map { topic -> topic.remoteid }
                    FlipboardManager.instance.flapClient.client
                        .updateBoardSections(
                            it,
                            addedIds.takeIf { ids -> ids.isNotEmpty() },
                            removedIds.takeIf { ids -> ids.isNotEmpty() },
                            version,
                        )
                } ?: run {
                    // A new board gets the added topics plus the root id. For example, adds {a, b}
                    // with root r give [a, b, r].
                    val boardTopics = topicsToAdd.map { it.remoteid } + rootTopicRemoteId
                    FlipboardManager.instance.flapClient.client
                        .createBoardWithTopic(
                            section.title,
                            rootTopicRemoteId,
                            boardTopics,
                        )
                }).subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { boardsResponse ->
                        boardsResponse.results.firstOrNull()?.let {
                            succeeded = true
                            targetTopics = it.subsections
                            // if we created a board
                            if (boardId == null) {
                                boardCreated = true
                                UserSession.updates.send(
                                    ServiceRequest(FlipboardManager.instance.user, it.remoteid),
                                )
                                trackBoardCreated("topical_board", 1, navFrom, it)
                            }
                            logEditEvent()
                        }
                    }
            }

        // The save result itself is ignored; SyncAwaitMapper waits for the user sync state after
        // the save.
        branchReq
            .flatMap(SyncAwaitMapper)
            .observeOnMain()
            .doOnNext { syncStatus ->
                if (syncStatus != UserSession.SyncState.SYNC_SUCCEEDED &&
                    syncStatus != UserSession.SyncState.SYNC_NOT_REQUIRED
                ) {
                    CustomToast.showErrorToastOnActivity(
                        flipboardActivity,
                        flipboardActivity.getString(R.string.personalize_save_error),
                    )
                } else {
                    CustomToast.showToastWithIconOnActivity(flipboardActivity, flipboardActivity.getString(R.string.personalize_save_success))
                    updateFeed(section, true, false)
                }
            }.doOnComplete { onSaveComplete(parentBottomSheet) }
            .doOnError {
                CustomToast.showErrorToastOnActivity(
                    flipboardActivity,
                    flipboardActivity.getString(R.string.personalize_save_error),
                )
                // On error the sheet is still dismissed after the error toast.
                onSaveComplete(parentBottomSheet)
            }
            .subscribe(NoOpConsumer())
    }

    private fun onSearchFocusChanged(
        parentBottomSheet: BottomSheetLayout,
        v: View,
        hasFocus: Boolean,
    ) {
        // Only gaining focus matters. onClearSearchClicked moves focus back to the content view.
        if (hasFocus) {
            applySearchMode(true)
            parentBottomSheet.expandSheet()
            topicPicker.refreshTopicPickerList()
        }
    }

    /**
     * Applies cover-stories changes directly to the local user: it unfollows each removed section,
     * then adds each added one. The presenter section's remote id is passed with every call.
     */
    private fun applyTopicChanges(
        topicsToRemove: Set<TopicInfo>,
        topicsToAdd: Set<TopicInfo>,
        presenter: BoardCustomizePresenter,
    ) {
        topicsToRemove.forEach { topicToRemove ->
            val section = FlipboardManager.instance.user.getSectionById(topicToRemove.remoteid)
            FlipboardManager.instance.user.unfollowSectionAndAuthor(
                section,
                true,
                "personalize_sheet",
                null,
                null,
                presenter.section.remoteId,
            )
        }

        // An existing section for the remote id is reused; otherwise a new Section is built from
        // the TopicInfo fields.
        topicsToAdd.forEachIndexed { index, topicInfo ->
            val section =
                FlipboardManager.instance.user.findSection(topicInfo.remoteid) ?: Section(
                    topicInfo.remoteid,
                    topicInfo.feedType,
                    topicInfo.title,
                    topicInfo.service,
                    null,
                    false,
                )
            // Copies the tile image and author onto the section so the followed tile has them
            // without another fetch.
            section.tocSection.setImage(topicInfo.tileImage)
            section.meta.setAuthorDisplayName(topicInfo.author)

            FlipboardManager.instance.user.addSectionAtEnd(
                section,
                true,
                index == topicsToAdd.size - 1,
                "personalize_sheet",
                null,
                presenter.section.remoteId,
                false,
            )
        }
    }

    /**
     * Emptying the text also feeds the debounced search a blank query. Moving focus to the content
     * view keeps the focus listener from re-entering search mode.
     */
    private fun onClearSearchClicked(v: View) {
        searchBar.setText("")
        applySearchMode(false)
        topicPicker.resetPicker()
        contentView.requestFocus()
        hideKeyboard(contentView)
    }

    /**
     * Restores the Done button and closes the sheet. The dismissal listener then reports
     * succeeded.
     */
    private fun onSaveComplete(parentBottomSheet: BottomSheetLayout) {
        doneButton.showContent()
        doneButton.isEnabled = true
        parentBottomSheet.dismissSheet()
    }

    /**
     * Closes immediately when nothing changed; otherwise asks before discarding. The sheet is
     * hidden behind the dialog and restored when the dialog closes.
     */
    private fun onCancelClicked(
        parentBottomSheet: BottomSheetLayout,
        v: View,
    ) {
        val (topicsToAdd, topicsToRemove) = computeTopicDiff()
        if (topicsToAdd.isEmpty() && topicsToRemove.isEmpty()) {
            parentBottomSheet.dismissSheet()
        } else {
            MaterialAlertDialogBuilder(contentView.context)
                .setTitle(R.string.discard_changes_title)
                .setMessage(R.string.discard_changes_message)
                .setPositiveButton(
                    R.string.discard_button,
                ) { dialog, which -> onDiscardConfirmed(parentBottomSheet, dialog, which) }
                .setNegativeButton(R.string.keep_editing_button, null)
                .setOnDismissListener { dialog -> restoreSheetOnDismiss(parentBottomSheet, dialog) }
                .show()
            parentBottomSheet.sheetView.visibility = View.GONE
        }
    }

    /**
     * Dismiss handler of the unfavorite dialog. It makes the hidden sheet visible again after any
     * button or a cancel.
     */
    private fun showSheetView(
        parentBottomSheet: BottomSheetLayout,
        dialog: DialogInterface,
    ) {
        parentBottomSheet.sheetView.visibility = View.VISIBLE
    }

    /**
     * Discarding only closes the sheet. Nothing was saved, so there is nothing to revert.
     */
    private fun onDiscardConfirmed(
        parentBottomSheet: BottomSheetLayout,
        dialog: DialogInterface,
        which: Int,
    ) {
        parentBottomSheet.dismissSheet()
    }

    /**
     * Dismiss handler of the discard dialog. It also runs after the discard button, which has
     * already closed the sheet.
     */
    private fun restoreSheetOnDismiss(
        parentBottomSheet: BottomSheetLayout,
        dialog: DialogInterface,
    ) {
        parentBottomSheet.sheetView.visibility = View.VISIBLE
    }

    /**
     * Stores the chosen ranking in a shared ObjectRef so the code that created the listener can
     * read it after the dialog closes. An empty selection leaves it unchanged.
     */
    class RankingSelectionListener(
        private val selected: Ref.ObjectRef<BoardRanking>,
        private val rankings: Array<BoardRanking>
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            selected.element = rankings[position]
        }

        override fun onNothingSelected(adapterView: AdapterView<*>?) {
            // empty
        }
    }

    /** Keeps [view] right above the sheet while it slides. */
    class ViewSlideTranslator(private val view: View) : com.flipboard.bottomsheet.BaseViewTransformer() {
        /**
         * Places the view's bottom edge at the sheet's top. For example, translation 900 and a
         * height of 120 give y = 780.
         */
        override fun transformView(translation: Float, ratio: Float, pxHidden: Float, bottomSheetLayout: BottomSheetLayout, currentSheet: View) {
            view.y = translation - view.height
        }
    }

    /**
     * Dismissal listener that reports boardCreated instead of succeeded, cleans up through
     * RxUtils, cancels the presenter's pending refresh, logs an edit event only when no save
     * succeeded, and then unregisters itself.
     */
    class BoardSheetDismissListener(
        val onSheetDismissedCallback: (Boolean) -> Unit,
        private val presenter: BoardCustomizePresenter,
        private val layout: BottomSheetLayout
    ) : com.flipboard.bottomsheet.OnSheetDismissedListener {
        override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
            onSheetDismissedCallback.invoke(presenter.boardCreated)
            RxUtils.cleanUp(layout)
            val disposable = presenter.disposable
            if (disposable != null) {
                disposable.dispose()
            }
            if (!presenter.succeeded) {
                presenter.logEditEvent()
            }
            bottomSheetLayout.removeOnSheetDismissedListener(this)
        }
    }

    /**
     * Builds the recommendation picker group once follower data for the magazines arrives. Topics
     * get no follower text.
     */
    class FollowerCountUpdater(
        private val presenter: BoardCustomizePresenter,
        private val topics: List<FeedSection>,
        private val magazines: List<FeedSection>
    ) : (CommentaryResult<FeedItem>) -> Unit {

        override fun invoke(response: CommentaryResult<FeedItem>) {
            val mappedTopics = ArrayList<TopicInfo>()
            topics.forEach {
                mappedTopics.add(TopicInfo(it))
            }

            val mappedMags = ArrayList<TopicInfo>()
            magazines.forEach {
                mappedMags.add(TopicInfo(it))
            }

            // A response item whose id equals a magazine's socialId gives that magazine the value
            // of its first "follower" metric. The text stays empty when there are no metrics or no
            // such metric.
            for (feedItem in response.items) {
                val profileMetrics: List<Metric>? = feedItem.item?.profileMetrics
                var followerCount = ""
                if (profileMetrics != null) {
                    followerCount = profileMetrics.firstOrNull { it.type == "follower" }?.value ?: ""
                }

                val magazine = mappedMags.firstOrNull { it.socialId == feedItem.id }
                if (magazine != null) {
                    magazine.followersFormatted = followerCount
                }
            }
            // Posted to the content view so the picker is updated from the view's message queue,
            // whichever thread invokes the callback.
            presenter.contentView.post {
                presenter.topicPicker.setPickerGroup(
                    BoardDraft(
                        presenter.flipboardActivity.getString(R.string.create_magazine_follow_topic_picker_title),
                        presenter.flipboardActivity.getString(R.string.create_magazine_follow_magazine_picker_title),
                        topics = mappedTopics.toMutableList(),
                        magazines = mappedMags.toMutableList()
                    )
                )
            }
        }
    }

    /**
     * A multiple-choice adapter whose rows are checked from checkedMap, keyed by the entry at the
     * same position in priceModels. A missing key counts as unchecked, so priceModels and names
     * must be parallel arrays.
     */
    class CheckedTopicAdapter(
        private val listView: ListView,
        private val checkedMap: Map<String, Boolean>,
        private val priceModels: Array<String>, activity: FlipboardActivity, names: Array<String>
    ) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, names) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            listView.setItemChecked(position, checkedMap[priceModels[position]] ?: false)
            return super.getView(position, convertView, parent)
        }
    }

    /**
     * A dismissal callback that ignores the result.
     */
    object NoOpBooleanCallback : (Boolean) -> Unit {
        override fun invoke(value: Boolean) {
            // no-op
        }
    }

    /**
     * Turns any error into an empty stream that just completes, so a failed lookup emits no
     * topics.
     */
    object TopicErrorFallback : Function<Throwable, ObservableSource<List<TopicInfo>>> {
        override fun apply(it: Throwable): ObservableSource<List<TopicInfo>> {
            return Observable.empty<List<TopicInfo>>()
        }
    }

    /**
     * Same empty fallback, kept for section searches.
     */
    object SectionSearchErrorFallback : Function<Throwable, ObservableSource<List<TopicInfo>>> {
        override fun apply(it: Throwable): ObservableSource<List<TopicInfo>> {
            return Observable.empty<List<TopicInfo>>()
        }
    }

    /**
     * Converts section search hits into plain topic TopicInfo entries and drops the board's root
     * topic. The as String cast throws if a hit's remote id is null or not a String.
     */
    class SectionSearchMapper(private val presenter: BoardCustomizePresenter) : Function<SectionSearchResponse, List<TopicInfo>> {
        override fun apply(response: SectionSearchResponse): List<TopicInfo> {
            return response.searchResultItems
                .filter { it.remoteid != presenter.rootTopicRemoteId }
                .map {
                    TopicInfo().apply {
                        feedType = "topic"
                        remoteid = it.remoteid as String
                        title = it.title
                    }
                }
        }
    }

    /**
     * Ignores the throwable itself and always shows the same retry message on the presenter's
     * activity.
     */
    class ErrorToastConsumer(private val presenter: BoardCustomizePresenter) : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            CustomToast.showErrorToastOnActivity(presenter.flipboardActivity, presenter.flipboardActivity.getString(R.string.unable_to_fetch_data_retry))
        }
    }

    /**
     * Adds one customization group to the picker. The label is "suggested topics about" the
     * section when there is a single group, otherwise the group's own title when it has one.
     */
    class TopicGroupConsumer(
        private val presenter: BoardCustomizePresenter,
        private val singleGroup: Ref.BooleanRef
    ) : Consumer<TopicGroup> {
        override fun accept(it: TopicGroup) {
            var sectionLabel = presenter.contentView.context.getString(R.string.suggested_topics_about_title, presenter.sectionTitle)
            if (!singleGroup.element) {
                it.title?.let { sectionLabel = it }
            }
            presenter.topicPicker.setPickerGroup(
                BoardDraft(
                    sectionLabel,
                    null,
                    topics = it.subsections.filter { it.remoteid != presenter.rootTopicRemoteId }.toMutableList()
                )
            )
            // Only for sections that already have a board id: preselected subsections are marked
            // selected and added to savedTopics, but selectedTopics is left unchanged.
            if (presenter.section.boardId != null) {
                val preselect = it.subsections.filter { it.preselect }
                preselect.forEach {
                    it.isSelected = true
                }
                presenter.savedTopics = presenter.savedTopics.plus(preselect)
                presenter.topicPicker.notifyDataChanged()
            }
        }
    }

    /**
     * Records whether the response has exactly one group, for example true for one group and false
     * for three, then emits the groups one by one for TopicGroupConsumer.
     */
    class CustomizeBoardResponseMapper(val singleGroup: Ref.BooleanRef) : Function<CustomizeBoardResponse, ObservableSource<TopicGroup>> {
        override fun apply(it: CustomizeBoardResponse): ObservableSource<TopicGroup> {
            singleGroup.element = it.groups.size == 1
            return Observable.fromIterable(it.groups)
        }
    }

    /**
     * Ignores the save result and turns it into a single sync state. When no sync state is set, it
     * emits SYNC_NOT_REQUIRED immediately.
     */
    object SyncAwaitMapper : Function<Any, ObservableSource<SyncState>> {
        override fun apply(it: Any): ObservableSource<SyncState> {
            val user = FlipboardManager.instance.user
            val syncStateEvents = if (user.syncingState != null) {
                // The sync starts once its events are listened to, so a quick answer is not missed.
                val events = user.syncStateEvents.stream.filter(SyncStartedFilter).doOnSubscribe { user.applyStateChangeWithDelay(null, 0L) }
                RxUtils.observeOnMain(RxUtils.subscribeOnIo(events))
                    .firstElement()
                    .timeout(5L, TimeUnit.SECONDS)
            } else {
                Maybe.just(SyncState.SYNC_NOT_REQUIRED)
            }
            return syncStateEvents.toObservable()
        }

        /**
         * Drops the SYNC_STARTED state, so firstElement waits for a finished or skipped state.
         */
        object SyncStartedFilter : Predicate<SyncState> {
            override fun test(it: SyncState): Boolean {
                return it != SyncState.SYNC_STARTED
            }
        }
    }

    /**
     * Replaces every IoEvent with the same given signal stream.
     */
    class SignalPassthroughMapper(private val signal: Observable<Unit>) : Function<IoEvent, ObservableSource<Unit>> {
        override fun apply(it: IoEvent): ObservableSource<Unit> {
            return signal
        }
    }

    /**
     * Sends the error to the default logger and does nothing else.
     */
    object ErrorLoggingConsumer : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            FlipLogger.getDefault().logException(error)
        }
    }

    /**
     * Refills the picker from precomputed lists. invokeSuspend ignores its argument. With
     * addedFollowed only the magazines are replaced; otherwise both topics and magazines are set.
     * A cover refresh is queued only when there are sections to check.
     */
    class UpdateFollowedItemsCoroutine(
        private val addedFollowed: Boolean,
        private val presenter: BoardCustomizePresenter,
        private val topics: List<TopicInfo>,
        private val oldTopics: List<TopicInfo>,
        private val sections: List<Section>
    ) {
        fun invokeSuspend(echo: Any) {
            if (addedFollowed) {
                presenter.topicPicker.setMagazines(topics)
            } else {
                presenter.topicPicker.setTopicsAndMagazines(oldTopics, topics)
            }

            if (sections.isNotEmpty()) {
                presenter.updateSuggestedSections(sections)
            }
        }
    }

    object TopicHashtagMapper : (TopicInfo) -> CharSequence {
        override fun invoke(topic: TopicInfo): CharSequence {
            // Prefixes # to the title, so "News" becomes "#News". trimMargin changes only titles
            // that span lines.
            return ("#" + topic.title).trimMargin()
        }
    }

    /**
     * Maps a topic to its remote id, for joining into text.
     */
    object TopicRemoteIdMapper : (TopicInfo) -> CharSequence {
        override fun invoke(topic: TopicInfo): CharSequence {
            return topic.remoteid
        }
    }

    /**
     * Shows search results with a header and, only when the section enables it, a footer. The
     * update is posted to the content view.
     */
    class TopicSearchResultsConsumer(
        private val presenter: BoardCustomizePresenter,
    ) : Consumer<List<TopicInfo>> {

        override fun accept(searchResults: List<TopicInfo>) {
            presenter.contentView.post {
                presenter.topicPicker.setSearchResults(
                    searchResults,
                    presenter.flipboardActivity.getString(R.string.topic_search_results_title),
                    if (presenter.section.isSearchFooterEnabled()) {
                        presenter.flipboardActivity.getString(R.string.topic_search_results_footer)
                    } else {
                        null
                    }
                )
            }
        }
    }

    /**
     * Flattens categorized search results into TopicInfo entries. Each category is capped by its
     * own configured count, the topic count for topic results and the magazine count for all
     * others, after the root topic is removed. For example, a topic cap of 3 keeps 3 of 5 topics.
     */
    class SearchResultsToTopicMapper(private val presenter: BoardCustomizePresenter) : Function<List<SearchResultCategory>, List<TopicInfo>> {
        override fun apply(t: List<SearchResultCategory>): List<TopicInfo> {
            val searchCategories = t.flatMap { categorizedSearchResults ->
                val resultCount = if (categorizedSearchResults.category == SearchResultItem.FEED_TYPE_TOPIC) {
                    ConfigManager.getConfig().getForYouSearchTopicDisplayCount()
                } else {
                    ConfigManager.getConfig().getForYouSearchMagazineDisplayCount()
                }
                categorizedSearchResults
                    .searchResultItems.orEmpty()
                    .filterNot { it.id == presenter.rootTopicRemoteId }
                    .take(resultCount)
                    .map {
                            TopicInfo().apply {
                                feedType = it.feedType
                                remoteid = it.id as String
                                title = it.title
                                author = it.displayName
                                tileImage = Image(imageURL = it.imageURL)
                            }
                    }
            }
            return searchCategories
        }
    }
}
