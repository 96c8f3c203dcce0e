package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.flipboard.bottomsheet.BottomSheetLayout
import util.RxUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.CustomToast
import flipboard.io.IoEvent
import flipboard.model.BoardRanking
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.util.FlipLogger
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import res.R

/**
 * Drives the board customization sheet, using a Section built from originSection and a topic
 * picker inflated here.
 */
class BoardCustomizePresenter(
    val activity: FlipboardActivity,
    val contentView: ViewGroup,
    originSection: Section
) {
    /**
     * A separate Section made in init from originSection's info. Only the board-created flag is
     * copied over explicitly.
     */
    private val section: Section
    /**
     * While still false at dismissal, BoardSheetDismissListener submits edit usage.
     */
    private var isSucceeded = false
    private val topicPicker: TopicPickerCloud
    /**
     * Items with this remote id are dropped from search results and topic group subsections.
     */
    private var rootTopicRemoteId = ""
    private var topicTitle: String = ""
    var savedTopics: Set<TopicInfo> = emptySet()
    private var disposable: xk.c_2? = null
    /**
     * Reported to the dismiss callback when the sheet closes.
     */
    private var isBoardCreated = false

    /**
     * Writes the chosen ranking into a shared Ref so the caller reads the latest choice later. The
     * rankings order must match the adapter's rows.
     */
    class RankingSelectionListener(
        private val selected: Ref.ObjectRef<BoardRanking>,
        private val rankings: Array<BoardRanking>
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            selected.element = rankings[position]
        }

        /**
         * The last selected ranking stays in the Ref.
         */
        override fun onNothingSelected(adapterView: AdapterView<*>?) {
            // empty
        }
    }

    /** Keeps [view] right above the sheet while it slides. */
    class ViewSlideTranslator(private val view: View) : i6.a_2() {
        /**
         * The view's bottom edge tracks translation. For example, translation 800 and height 120
         * give y = 680.
         */
        override fun b(translation: Float, ratio: Float, pxHidden: Float, bottomSheetLayout: BottomSheetLayout, currentSheet: View?) {
            view.y = translation - view.height
        }
    }

    class BoardSheetDismissListener(
        val onSheetDismissedCallback: (Boolean) -> Unit,
        private val presenter: BoardCustomizePresenter,
        private val layout: BottomSheetLayout
    ) : i6.b_2 {
        override fun a(bottomSheetLayout: BottomSheetLayout) {
            // The callback gets isBoardCreated before the layout is cleaned up and the pending
            // disposable is disposed.
            onSheetDismissedCallback.invoke(presenter.isBoardCreated)
            RxUtils.cleanUp(layout)
            val disposable = presenter.disposable
            if (disposable != null) {
                disposable.dispose()
            }
            if (!presenter.isSucceeded) {
                presenter.submitEditUsage()
            }
            bottomSheetLayout.D(this)
        }
    }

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

            // Each response item's "follower" metric goes to the first magazine whose socialId
            // equals the item id. Items without a match are skipped, and a missing metric leaves
            // an empty string.
            for (feedItem in response.items) {
                val profileMetrics: List<Metric>? = feedItem.profileMetrics
                var followerCount = ""
                if (profileMetrics != null) {
                    followerCount = profileMetrics.firstOrNull { it.type == "follower" }?.value ?: ""
                }

                val magazine = mappedMags.firstOrNull { it.socialId == feedItem.id }
                if (magazine != null) {
                    magazine.followersFormatted = followerCount
                }
            }
            // Posted so setPickerGroup runs on the main thread.
            presenter.contentView.post {
                presenter.topicPicker.setPickerGroup(
                    BoardDraft(
                        presenter.activity.getString(R.string.create_magazine_follow_topic_picker_title),
                        presenter.activity.getString(R.string.create_magazine_follow_magazine_picker_title),
                        topics = mappedTopics.toMutableList(),
                        magazines = mappedMags.toMutableList()
                    )
                )
            }
        }
    }

    /**
     * Check state is looked up by priceModels[position], not by display name, so names and
     * priceModels must align by index. A missing key means unchecked.
     */
    class CheckedTopicAdapter(
        private val listView: ListView,
        private val checkedMap: Map<String, Boolean>,
        private val priceModels: Array<String>, activity: FlipboardActivity, names: Array<String>
    ) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, names) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reapplied on every getView so recycled rows match checkedMap.
            listView.setItemChecked(position, checkedMap[priceModels[position]] ?: false)
            return super.getView(position, convertView, parent)
        }
    }

    object NoOpBooleanCallback : (Boolean) -> Unit {
        override fun invoke(value: Boolean) {
            // no-op
        }
    }

    object TopicErrorFallback : zk.f_2<Throwable, wk.o_2<List<TopicInfo>>> {
        override fun apply(it: Throwable): wk.o_2<List<TopicInfo>> {
            return wk.l_2.I<List<TopicInfo>>()
        }
    }

    object SectionSearchErrorFallback : zk.f_2<Throwable, wk.o_2<List<TopicInfo>>> {
        override fun apply(it: Throwable): wk.o_2<List<TopicInfo>> {
            return wk.l_2.I<List<TopicInfo>>()
        }
    }

    class SectionSearchMapper(private val presenter: BoardCustomizePresenter) : zk.f_2<SectionSearchResponse, List<TopicInfo>> {
        /**
         * Every result is typed "topic" regardless of its source type.
         */
        override fun apply(response: SectionSearchResponse): List<TopicInfo> {
            return response.searchResultItems
                .filter { it.remoteid != presenter.rootTopicRemoteId }
                .map {
                    TopicInfo().apply {
                        feedType = "topic"
                        // Throws if remoteid is null or not a String.
                        remoteid = it.remoteid as String
                        title = it.title
                    }
                }
        }
    }

    class ErrorToastConsumer(private val presenter: BoardCustomizePresenter) : zk.e_2<Throwable> {
        override fun accept(it: Throwable) {
            CustomToast(presenter.activity).show(presenter.activity.getString(R.string.unable_to_fetch_data_retry))
        }
    }

    class TopicGroupConsumer(
        private val presenter: BoardCustomizePresenter,
        private val singleGroup: Ref.BooleanRef
    ) : zk.e_2<TopicGroup> {
        override fun accept(it: TopicGroup) {
            // singleGroup is set by CustomizeBoardResponseMapper. With several groups, each
            // group's own title replaces this label when non-null.
            var sectionLabel = presenter.contentView.context.getString(R.string.suggested_topics_about_title, presenter.topicTitle)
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
            // Preselection only applies to boards already created. The Set union keeps savedTopics
            // free of duplicates.
            if (presenter.section.isBoardCreated()) {
                val preselect = it.subsections.filter { it.preselect }
                preselect.forEach {
                    it.isSelected = true
                }
                presenter.savedTopics = presenter.savedTopics.plus(preselect)
                presenter.topicPicker.notifyDataChanged()
            }
        }
    }

    class CustomizeBoardResponseMapper(val singleGroup: Ref.BooleanRef) : zk.f_2<CustomizeBoardResponse, wk.o_2<TopicGroup>> {
        override fun apply(it: CustomizeBoardResponse): wk.o_2<TopicGroup> {
            // Set before the groups are emitted, so TopicGroupConsumer sees it for every group.
            // Zero groups give false.
            singleGroup.element = it.groups.size == 1
            return wk.l_2.W(it.groups)
        }
    }

    object SyncAwaitMapper : zk.f_2<Any, wk.o_2<User.Message>> {
        override fun apply(it: Any): wk.o_2<User.Message> {
            val user = FlipboardManager.getInstance().user
            // A sync starts only when there is pending state. Otherwise SYNC_NOT_REQUIRED is used
            // directly.
            val syncStateEvents = if (user.pendingState != null) {
                user.sync(null, 0L)
                val events = user.syncStateBus.events.L(SyncStartedFilter)
                RxUtils.observeOnMain(RxUtils.subscribeOnIo(events))
                    .M()
                    .k(5L, TimeUnit.SECONDS)
            } else {
                wk.h_2.e(User.Message.SYNC_NOT_REQUIRED)
            }
            return syncStateEvents.o()
        }

        object SyncStartedFilter : zk.h_2<User.Message> {
            override fun test(it: User.Message): Boolean {
                // Drops SYNC_STARTED so only later sync states pass.
                return it != User.Message.SYNC_STARTED
            }
        }
    }

    class SignalPassthroughMapper(private val signal: wk.l_2<Unit>) : zk.f_2<IoEvent, wk.o_2<Unit>> {
        /**
         * The IoEvent is ignored, and the same signal is returned for every event.
         */
        override fun apply(it: IoEvent): wk.o_2<Unit> {
            return signal
        }
    }

    object ErrorLoggingConsumer : zk.e_2<Throwable> {
        override fun accept(error: Throwable) {
            FlipLogger.getDefault().logException(error)
        }
    }

    class UpdateFollowedItemsCoroutine(
        private val addedFollowed: Boolean,
        private val presenter: BoardCustomizePresenter,
        private val topics: List<TopicInfo>,
        private val oldTopics: List<TopicInfo>,
        private val sections: List<Section>
    ) {
        fun invokeSuspend(echo: Any) {
            // With addedFollowed only magazines are replaced, otherwise topics and magazines both
            // are. Suggestions refresh only for a non-empty sections list.
            if (addedFollowed) {
                presenter.topicPicker.setMagazines(topics)
            } else {
                presenter.topicPicker.setTopicsAndMagazines(oldTopics, topics)
            }

            if (sections.isNotEmpty()) {
                presenter.refreshSuggestions(sections)
            }
        }
    }

    object TopicHashtagMapper : (TopicInfo) -> CharSequence {
        override fun invoke(topic: TopicInfo): CharSequence {
            // A title "Travel" becomes "#Travel".
            return ("#" + topic.title).trimMargin()
        }
    }

    object TopicRemoteIdMapper : (TopicInfo) -> CharSequence {
        override fun invoke(topic: TopicInfo): CharSequence {
            return topic.remoteid
        }
    }

    init {
        val createSection = Section(
            originSection.getSectionInfo()
        )
        createSection.setBoardCreated(originSection.isBoardCreated())
        this.section = createSection
        topicPicker =
            LayoutInflater.from(activity).inflate(R.layout.topic_picker_cloud, null, false) as TopicPickerCloud
    }

    class TopicSearchResultsConsumer(
        private val presenter: BoardCustomizePresenter,
    ) : zk.e_2<List<TopicInfo>> {

        override fun accept(searchResults: List<TopicInfo>) {
            presenter.contentView.post {
                presenter.topicPicker.showSearchResults(
                    searchResults,
                    presenter.activity.getString(R.string.topic_search_results_title),
                    if (presenter.section.isSearchFooterEnabled()) {
                        presenter.activity.getString(R.string.topic_search_results_footer)
                    } else {
                        null
                    }
                )
            }
        }
    }

    class SearchResultsToTopicMapper(private val presenter: BoardCustomizePresenter) : zk.f_2<List<SearchResultCategory>, List<TopicInfo>> {
        override fun apply(t: List<SearchResultCategory>): List<TopicInfo> {
            val searchCategories = t.flatMap { categorizedSearchResults ->
                val resultCount = if (categorizedSearchResults.category == SearchResultItem.FEED_TYPE_TOPIC) {
                    // Topic categories use the topic count, and every other category uses the
                    // magazine count.
                    ConfigManager.getConfig().getForYouSearchTopicDisplayCount()
                } else {
                    ConfigManager.getConfig().getForYouSearchMagazineDisplayCount()
                }
                // The root topic is filtered before take, so the cap counts only kept items. With
                // a cap of 3, [root, a, b, c, d] yields a, b, c.
                categorizedSearchResults
                    .searchResultItems
                    .filterNot { it.remoteid == presenter.rootTopicRemoteId }
                    .take(resultCount)
                    .map {
                            TopicInfo().apply {
                                feedType = it.feedType
                                remoteid = it.remoteid as String
                                title = it.title
                                author = it.magazineAuthor
                                tileImage = Image(imageURL = it.imageURL)
                            }
                    }
            }
            return searchCategories
        }
    }
}
