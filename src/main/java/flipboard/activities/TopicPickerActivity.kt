/*
 * Runs a first-launch screen where the user picks at least three topics from a recommended list
 * before going on. Each time the activity starts, `fetchRecommendedTopics` is loaded and, if
 * Branch properties are stored, a topic built from them is put first and preselected. The list is
 * packed four per row by `TopicTagPacker` and shown in a RecyclerView. Tag taps toggle entries in
 * the view model's `selectedTopics`, which drives the continue button and is handed to
 * `FirstLaunchTopics` on continue. Login leaves through `AccountLoginActivity` and goes home only
 * on success, and `onStop` disposes any load still in flight.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.branch.BranchProvider
import com.flipboard.data.models.BranchProperties
import flipboard.gui.CustomToast
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.bindActivityView
import flipboard.gui.lazyColor
import flipboard.gui.board.TopicTagPacker
import flipboard.gui.board.TopicRowView
import flipboard.service.ConfigManager
import app.startup.IntentNavigator
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.activities.FirstLaunchTopics
import app.startup.CrashReporter
import res.ColorIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import util.RxUtils
import app.messaging.NoOpConsumer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

/**
 * Open so subclasses can override `navFrom`, `fetchRecommendedTopics`, `finishPicking` and
 * `navigateToHome`; selection state lives in the view model rather than in the views, so recycled
 * rows and reloads read it back from there.
 */
open class TopicPickerActivity : TopicPickerInjectingActivity() {

    private val loginButton: View by bindActivityView(ViewIds.topic_picker_login_button)
    private val continueButton: IconButton by bindActivityView(ViewIds.topic_picker_continue_button)
    private val legalInfoTextView: TextView by bindActivityView(ViewIds.topic_picker_legal_info)
    private val retryButton: View by bindActivityView(ViewIds.topic_picker_retry_button)
    private val enabledColor: Int by lazyColor(ColorIds.topic_picker_button_enabled)
    private val disabledColor: Int by lazyColor(ColorIds.topic_picker_button_disabled)
    /**
     * Assigned in `onCreate`, which runs before `onStart` first passes it to `loadTopics`.
     */
    private lateinit var topicPickerAdapter: TopicPickerAdapter
    /**
     * Holds the current topic load; `loadTopics` disposes it before starting another and `onStop`
     * clears it, so at most one load delivers into the adapter.
     */
    private var topicsDisposable: Disposable? = null
    protected val viewModel: TopicPickerViewModel by lazy {
        ViewModelProvider(this)[TopicPickerViewModel::class.java]
    }
    protected open val navFrom: String = "firstlaunch"
    /**
     * Evaluated once, on first use by the enter event in `onCreate`; later changes in Branch
     * readiness do not change the category for this screen.
     */
    private val eventCategory: UsageEvent.EventCategory by lazy {
        if (viewModel.isBranchEnabled()) UsageEvent.EventCategory.branch_firstlaunch else UsageEvent.EventCategory.firstlaunch
    }
    /**
     * Relies on `bindRow` having stored the `TopicInfo` in the view's tag. Entries are keyed by
     * `remoteid`, so two tags for the same id share one entry.
     */
    private val tagClickListener: View.OnClickListener = View.OnClickListener { view ->
        val info = view.tag as TopicInfo
        if (view.isSelected) {
            view.isSelected = false
            viewModel.selectedTopics.remove(info.remoteid)
        } else {
            view.isSelected = true
            viewModel.selectedTopics[info.remoteid] = info
        }
        updateContinueButton()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, TopicPickerActivity::class.java))
        }
    }

    /**
     * `number_items` counts the distinct ids in `selectedTopicIds`, which `bindRow` fills with
     * every topic bound to a row; `tap_count` counts the topics currently selected.
     */
    private fun submitExitEvent(existingUser: Boolean) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, eventCategory)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        event.set(
            UsageEvent.CommonEventData.method,
            if (existingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown
        )
        event.set(UsageEvent.CommonEventData.number_items, viewModel.selectedTopicIds.size)
        event.set(UsageEvent.CommonEventData.tap_count, viewModel.selectedTopics.size)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.success, 1)
        event.submit()
    }

    /**
     * `isRetry` only changes the message reported when the load fails again.
     */
    private fun loadTopics(adapter: TopicPickerAdapter, isRetry: Boolean) {
        // The retry button is hidden again here and reappears only if this load also fails.
        retryButton.visibility = View.GONE
        adapter.showLoading()
        topicsDisposable?.dispose()
        topicsDisposable = RxUtils.mainThread(fetchRecommendedTopics())
            .doOnNext { recommendedBoards ->
                val boards = recommendedBoards.ifEmpty { null }
                // An empty result is turned into an exception, so it takes the same
                // `LoadErrorHandler` path as a network failure. A null `editorialResults` reaches
                // this point as an empty list.
                val list = (boards ?: throw IllegalArgumentException("No results for editorial boards in multi-topic picker")).toMutableList()
                // Runs on every load, so a Branch topic the user deselected is selected again
                // after the activity restarts.
                val info = viewModel.getBranchTopic(this)
                if (info != null) {
                    // Preselect the Branch topic and move it to the top of the list
                    viewModel.selectedTopics[info.remoteid] = info
                    // Removing any copy before inserting keeps the Branch topic from appearing
                    // twice. For example, [a, b, c] with Branch topic b becomes [b, a, c].
                    list.removeIf { it.remoteid == info.remoteid }
                    list.add(0, info)
                }
                // `setTopics` does not notify the RecyclerView; the refresh comes from
                // `showTopicsList` on the next line.
                adapter.setTopics(list)
                adapter.showTopicsList()
            }
            .doOnError(LoadErrorHandler(adapter, this, isRetry))
            .subscribeWith(NoOpConsumer())
    }

    /**
     * Three topics are needed: with 0 selected the text asks for 3, with 1 it asks for 2 more,
     * with 2 it asks for 1 more, and from 3 on the button is enabled.
     */
    private fun updateContinueButton() {
        if (viewModel.selectedTopics.size < 3) {
            if (viewModel.selectedTopics.size == 0) {
                continueButton.setText(getString(StringIds.topic_picker_choose_topics_format, 3))
            } else {
                continueButton.setText(getString(StringIds.topic_picker_choose_more_topics_format, 3 - viewModel.selectedTopics.size))
            }
            continueButton.setBackgroundTintColor(disabledColor)
            continueButton.isEnabled = false
        } else {
            continueButton.setText(StringIds.continue_button)
            continueButton.isEnabled = true
            continueButton.setBackgroundTintColor(enabledColor)
        }
    }

    /**
     * Reached after a successful login. It logs the exit and starts `LaunchActivity` with the task
     * cleared, so back does not return to the picker.
     */
    protected open fun navigateToHome(existingUser: Boolean) {
        logFirstLaunch(existingUser)
        val createIntent = LaunchActivity.createIntent(this, navFrom)
        createIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // `new_user` is the opposite of `existingUser`; `from_first_launch` is always true from
        // here.
        createIntent.putExtra("new_user", !existingUser)
        createIntent.putExtra("from_first_launch", true)
        startActivity(createIntent)
    }

    override fun createViewModel(): TopicPickerViewModel = viewModel

    /**
     * Fetches the recommended boards through `RxUtils.ioThread` and then `RxUtils.mainThread`, and
     * keeps only `editorialResults`. A null result becomes an empty list, which `loadTopics`
     * treats as an error.
     */
    protected open fun fetchRecommendedTopics(): Observable<List<TopicInfo>> {
        val recommendedBoards = FlipboardManager.instance.flapClient.client.recommendedBoards
        return RxUtils.ioThread(recommendedBoards)
            .let { RxUtils.mainThread(it) }
            .map { it.editorialResults ?: emptyList() }
    }

    /**
     * Stores the selected topics, then goes to `RecommendedFollowActivity` when stored Branch
     * properties carry a `userFromSectionId`, and otherwise to `navigateAfterPicker`.
     * `selectedTopics` is a HashMap, so the stored list has no defined order.
     */
    protected open fun finishPicking() {
        FirstLaunchTopics.let { FirstLaunchTopics ->
            FirstLaunchTopics.setSelectedTopics(
                viewModel.selectedTopics.values.toList(),
            )
            val properties: BranchProperties? = viewModel.getBranchProperties(this)
            if (properties?.userFromSectionId != null) {
                RecommendedFollowActivity.start(this)
            } else {
                FirstLaunchTopics.navigateAfterPicker(this, navFrom)
            }
        }
    }

    override fun getScreenName(): String = "topic_picker"

    protected fun logFirstLaunch(existingUser: Boolean) {
        FirstLaunchTopics.run {
            logExitEvent(
                existingUser,
                navFrom,
            )
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The intro is started on top of this screen, whose setup below still runs.
        if (FirstLaunchTopics.shouldShowIntro()) {
            FirstLaunchTopics.showIntro(this, navFrom)
        }
        interceptTouches = false
        setContentView(LayoutIds.activity_topic_picker)
        topicPickerAdapter = TopicPickerAdapter()
        val view: RecyclerView = findViewById(ViewIds.topic_picker_recycler_view)
        // 1 is the vertical orientation constant, so rows stack top to bottom and are not
        // reversed.
        view.layoutManager = LinearLayoutManager(this, 1, false)
        view.adapter = topicPickerAdapter
        // Called before any topics arrive, so the button shows its state for whatever is already
        // in `selectedTopics`, which is disabled when nothing is selected.
        updateContinueButton()
        continueButton.setOnClickListener(::onContinueClicked)
        loginButton.setOnClickListener { onLoginClicked(it) }
        setupLegalInfo(legalInfoTextView, navFrom)
        // Pairs with the exit event from `submitExitEvent`; both carry the same category and
        // `navFrom`.
        val event = UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
    }

    /** The legal line under the buttons; a tap opens the terms of use. */
    private fun setupLegalInfo(textView: TextView, navFrom: String) {
        // Both link labels are passed in, but a tap anywhere on the text opens only the
        // terms-of-use URL from the current config.
        textView.text = getString(StringIds.topic_picker_legal_info_format, getString(StringIds.terms_of_use), getString(StringIds.privacy_policy))
        textView.setOnClickListener {
            IntentNavigator.openUrlFragment(this, getString(StringIds.terms_of_use), ConfigManager.getConfig().termsOfUseURLString, navFrom)
        }
    }

    /**
     * The continue button is enabled only with three or more topics selected, so this runs only in
     * that state.
     */
    private fun onContinueClicked(view: View) {
        submitExitEvent(false)
        finishPicking()
    }

    /**
     * Logged as an existing-user exit before login finishes; a failed or cancelled login leaves
     * the user on the picker.
     */
    private fun onLoginClicked(view: View) {
        submitExitEvent(true)
        AccountLoginActivity.startForResult(
            this,
            navFrom,
            fromFirstLaunch = true,
            returnResult = true,
            forceSignUp = false,
            requestCode = 24242,
            onLoginResult = LoginResultHandler(this),
        )
    }

    /**
     * Loading in `onStart` rather than `onCreate` refetches after every return from the
     * background. Selections stay in the view model and are shown again when rows rebind.
     */
    override fun onStart() {
        super.onStart()
        loadTopics(topicPickerAdapter, false)
    }

    /**
     * Disposing here drops a load still in flight, so results do not arrive while the activity is
     * stopped.
     */
    override fun onStop() {
        topicsDisposable?.dispose()
        topicsDisposable = null
        super.onStop()
    }

    inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * 4 is the column count and must match the `TopicRowViewHolder(4)` created below.
         */
        private var topicListAdapter = TopicTagPacker(this@TopicPickerActivity, 4)

        override fun getItemCount() = topicListAdapter.rows.size

        /**
         * The row's `maxTopics` serves as the view type, and `onCreateViewHolder` maps 1 to the
         * placeholder row and any other value to a topic row.
         */
        override fun getItemViewType(i: Int): Int {
            val row = topicListAdapter.rows[i]
            return (row as TopicTagPacker.TopicRow).maxTopics
        }

        /**
         * Replaces the packer instead of adding to the old one, so a reload starts from an empty
         * set of rows.
         */
        fun setTopics(mainListTopics: List<TopicInfo>) {
            topicListAdapter = TopicTagPacker(this@TopicPickerActivity, 4)
            topicListAdapter.addTopics(mainListTopics)
        }

        fun showError() {
            topicListAdapter.displayMode = TopicTagPacker.DisplayMode.HIDE_ALL
            notifyDataSetChanged()
        }

        /**
         * Placeholder rows have nothing to bind; any other row is cast to a `TopicRowGroup`.
         */
        override fun onBindViewHolder(
            viewHolder: RecyclerView.ViewHolder,
            i: Int,
        ) {
            if (viewHolder is TopicRowViewHolder) {
                val row = topicListAdapter.rows[i]
                viewHolder.bindRow(row as TopicTagPacker.TopicRow.TopicRowGroup)
            }
        }

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            i: Int,
        ): RecyclerView.ViewHolder = if (i == 1) {
            PlaceholderViewHolder(viewGroup)
        } else {
            TopicRowViewHolder(4)
        }

        /**
         * `showLoading`, `showError` and `showTopicsList` differ only in the packer's display
         * mode, which decides which rows `rows` yields; each then redraws the whole list.
         */
        fun showLoading() {
            topicListAdapter.displayMode = TopicTagPacker.DisplayMode.LOADING
            notifyDataSetChanged()
        }

        fun showTopicsList() {
            topicListAdapter.displayMode = TopicTagPacker.DisplayMode.TOPICS_LIST
            notifyDataSetChanged()
        }
    }

    private inner class TopicRowViewHolder(columns: Int) :
        RecyclerView.ViewHolder(TopicRowView(this@TopicPickerActivity, columns)) {
        private val topicTagViews: List<TopicTagView> =
            (itemView as TopicRowView).topicTagViews.map { it as TopicTagView }

        /**
         * The listener is attached once per holder; `bindRow` only swaps the tag and contents when
         * the holder is reused.
         */
        init {
            for (topicTagView in topicTagViews) {
                topicTagView.setOnClickListener(tagClickListener)
                topicTagView.touchScalingEnabled = true
            }
        }

        /**
         * Fills the four tag views from the row's topics and hides the rest. A row of three topics
         * shows three tags and hides the fourth with its text cleared. Selection is recomputed
         * from `selectedTopics` so a reused view does not keep the previous row's state.
         */
        fun bindRow(topicRow: TopicTagPacker.TopicRow.TopicRowGroup) {
            val list = topicRow.topics
            val activity = this@TopicPickerActivity
            topicTagViews.forEachIndexed { i, topicTagView ->
                val view: TopicTagView = topicTagView
                if (i < list.size) {
                    view.apply {
                        val info: TopicInfo = list[i]
                        activity.viewModel.selectedTopicIds.add(info.remoteid)
                        tag = info
                        setTopicText(info.title)
                        isSelected = activity.viewModel.selectedTopics.containsKey(info.remoteid)
                        visibility = View.VISIBLE
                    }
                } else {
                    view.apply {
                        text = null
                        visibility = View.GONE
                    }
                }
            }
        }
    }

    private class PlaceholderViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(LayoutIds.topic_picker_placeholder_row, parent, false),
        )

    /**
     * Only a successful login leaves the picker, going home as an existing user.
     */
    private inner class LoginResultHandler(
        private val activity: TopicPickerActivity,
    ) : (LoginResult) -> Unit {
        override fun invoke(loginResult: LoginResult) {
            if (loginResult.isSuccess) {
                activity.navigateToHome(true)
            }
        }
    }

    private inner class LoadErrorHandler(
        private val adapter: TopicPickerAdapter,
        private val activity: TopicPickerActivity,
        private val retry: Boolean,
    ) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            onLoadError(t)
        }

        /**
         * Switches the list to its error display, shows a toast, reports the cause wrapped in an
         * exception whose message says whether this was a retry, and shows the retry button.
         */
        fun onLoadError(it: Throwable) {
            adapter.showError()
            CustomToast.showToastOnActivity(activity, activity.getString(StringIds.topic_picker_load_error))
            CrashReporter.reportThrowable(
                IllegalStateException(
                    if (retry) {
                        "No topics to display in multi-topic picker after retry"
                    } else {
                        "No topics to display in multi-topic picker"
                    },
                    it,
                ),
            )
            retryButton.visibility = View.VISIBLE
            // A retry calls `loadTopics` with `isRetry` true, which hides this button again and
            // shows loading rows.
            retryButton.setOnClickListener { retryLoad(activity, adapter) }
        }

        private fun retryLoad(
            activity: TopicPickerActivity,
            adapter: TopicPickerAdapter,
        ) {
            activity.loadTopics(adapter, true)
        }
    }

    /**
     * Selections live here rather than in the views so that recycled rows and reloaded lists can
     * be rebound from them.
     */
    class TopicPickerViewModel(
        private val branchProvider: BranchProvider,
    ) : ActivityState() {
        /**
         * Maps `remoteid` to `TopicInfo`. Holds the current selection, read by the continue
         * button, row binding and `finishPicking`.
         */
        val selectedTopics: HashMap<String, TopicInfo> = HashMap()
        /**
         * Filled by `bindRow` with the id of each topic bound to a row, and never cleared in this
         * class.
         */
        val selectedTopicIds: HashSet<String> = HashSet()

        fun getBranchProperties(context: Context): BranchProperties? =
            branchProvider.getStoredProperties(context)

        fun isBranchEnabled(): Boolean = branchProvider.isReady()

        /**
         * Returns null when no Branch properties are stored; otherwise builds a topic from the
         * stored id and section title.
         */
        fun getBranchTopic(context: Context): TopicInfo? {
            val properties: BranchProperties? = getBranchProperties(context)
            return if (properties != null) {
                TopicInfo(properties.remoteId, properties.sectionTitle, true)
            } else {
                null
            }
        }
    }
}
