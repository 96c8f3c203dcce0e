/*
 * Shows the current user's notifications as a list drawn from one of three sections: home,
 * activity or content. Two filter toggles and a clear button choose the section through
 * selectFilterSection, and switchSection then swaps the section being watched. switchSection
 * subscribes to that section's fetch events and calls refresh. Each fetch end or failure comes
 * back as a bindItems call, which fills the adapter and toggles the swipe spinner. The shared
 * state is currentSection, sectionSubscription and shouldShowPushPrompt, and these must change
 * together through switchSection.
 */
package app.notifications

import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.reactivex.rxjava3.disposables.Disposable
import util.observeOnMain
import app.messaging.NoOpConsumer
import notification.NotificationHelper
import res.ColorIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import util.bindToView
import flipboard.activities.FlipboardActivity
import flipboard.gui.CardView
import flipboard.gui.EndlessScrollListener
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.ConfigProvider
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.EventDataType

/**
 * A CardView whose root view is a FrameLayout; the inflated notifications layout is added to it at
 * the end of init.
 */
class NotificationsView(activity: FlipboardActivity) : CardView {
    override val view = FrameLayout(activity)
    private val activity: FlipboardActivity = activity

    /**
     * Stays null until the first selectFilterSection call. It is compared by equality in
     * switchSection, trackEnter and trackTap.
     */
    private var currentSection: Section? = null
    /**
     * Holds the subscription for the current section only, so events from an earlier section
     * cannot rebind the list.
     */
    private var sectionSubscription: Disposable? = null
    /**
     * Written by every bindItems call and true only when a FetchEnded event found items.
     * maybeShowPushPrompt reads it, including on the next page enter.
     */
    private var shouldShowPushPrompt = false

    /**
     * The three section references are read once at construction, and the filters choose among
     * them by reference.
     */
    private val recentSection = FlipboardManager.instance.currentUser.homeSection
    private val socialSection = FlipboardManager.instance.currentUser.activitySection
    private val contentSection = FlipboardManager.instance.currentUser.contentSection

    private val layoutManager = LinearLayoutManager(activity)
    private val adapter = NotificationAdapter(activity)
    /**
     * Asks FeedUpdater to refresh the current section on scroll, but only when the section already
     * has items.
     */
    private val paginationListener = EndlessScrollListener(layoutManager) {
        currentSection?.let {
            if (it.items.isNotEmpty()) {
                FeedUpdater.refreshSection(it, false)
            }
        }
    }

    private val swipeRefresh: SwipeRefreshLayout
    private val recyclerView: RecyclerView
    private val clearFilterView: View
    private val socialFilter: CompoundButton
    private val contentFilter: CompoundButton
    private val emptyText: TextView
    private val emptySubtext: TextView

    init {
        // Inflated without attaching so every child can be wired first; it is added to the root at
        // the end of init.
        val view = activity.layoutInflater.inflate(LayoutIds.notifications_view, this.view, false)

        swipeRefresh = view.findViewById(ViewIds.swipe_container)
        swipeRefresh.apply {
            isEnabled = true
            setOnRefreshListener { refresh() }
            setColorSchemeResources(ColorIds.swipe_refresh_color)
        }

        recyclerView = view.findViewById(ViewIds.notifications_list)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        val emptyView = view.findViewById<View>(ViewIds.empty_view)
        // Keeps the empty view's visibility tied to the adapter's item count through every later
        // setItems.
        adapter.registerAdapterDataObserver(EmptyStateObserver(emptyView, this))

        recyclerView.addOnScrollListener(paginationListener)

        view.findViewById<View>(ViewIds.notifications_settings_button).setOnClickListener {
            openPushSettings(this, it)
        }

        view.findViewById<View>(ViewIds.notifications_refresh_button).setOnClickListener {
            onEmptyRefreshClicked(this, it)
        }

        clearFilterView = view.findViewById(ViewIds.notifications_filter_clear)
        clearFilterView.setOnClickListener {
            onClearFilterClicked(this, it)
        }

        socialFilter = view.findViewById(ViewIds.notifications_filter_social)
        socialFilter.setOnClickListener {
            onSocialFilterClicked(this, it)
        }

        contentFilter = view.findViewById(ViewIds.notifications_filter_content)
        contentFilter.setOnClickListener {
            onContentFilterClicked(this, it)
        }

        emptyText = view.findViewById(ViewIds.notifications_empty_text)
        emptySubtext = view.findViewById(ViewIds.notifications_empty_subtext)

        this.view.addView(view)
    }

    /**
     * Drops hidden or muted items and items with null or empty text, then wraps the rest. For
     * example, 5 items with 1 muted and 1 textless give 3 rows, plus a footer when more may exist.
     */
    private fun bindItems(section: Section, initialFetch: Boolean) {
        var newItems = section.items
                .filterNot { FlipboardManager.instance.currentUser.isItemHiddenOrMuted(it, true) }
                .filterNot { it.text.isNullOrEmpty() }
                .map { NotificationItem.forItem(it) }

        // With no rows and no network, the single offline row makes the adapter count 1, so the
        // empty view stays hidden. With no rows while online, the list stays empty and the empty
        // view shows.
        if (newItems.isEmpty() && !FlipboardManager.instance.networkManager.isNetworkAvailable) {
            // User is offline: show the offline item instead of the empty view.
            newItems = listOf(NotificationItem.offlineItem())
        } else if (!section.isEOF && newItems.isNotEmpty() && FlipboardManager.instance.networkManager.isNetworkAvailable) {
            // A footer is added only when the section is not at EOF, has rows and the network is
            // up.
            newItems = newItems + listOf(NotificationItem.footerItem())
        }

        adapter.setItems(section, newItems)

        // Only the FetchEnded path with items passes true, so a refresh or failure bind clears the
        // prompt flag.
        shouldShowPushPrompt = initialFetch

        maybeShowPushPrompt()
    }

    /**
     * Social wins when both toggles are checked. The chosen branch also sets the empty-state texts
     * and whether the clear button shows. Returns whether the section actually changed.
     */
    private fun selectFilterSection(): Boolean {
        val section = if (socialFilter.isChecked) {
            clearFilterView.visibility = View.VISIBLE
            emptyText.setText(StringIds.notifications_empty_social)
            emptySubtext.setText(StringIds.notifications_empty_subtext)
            socialSection

        } else if (contentFilter.isChecked) {
            clearFilterView.visibility = View.VISIBLE
            emptyText.setText(StringIds.notifications_empty_content)
            emptySubtext.setText(StringIds.notifications_empty_content_subtext)
            contentSection

        } else {
            clearFilterView.visibility = View.GONE
            emptyText.setText(StringIds.notifications_empty_recent)
            emptySubtext.setText(StringIds.notifications_empty_subtext)
            recentSection
        }

        return switchSection(section)
    }

    /**
     * A null or home section reports as recent.
     */
    private fun trackEnter() {
        val dataType = when (currentSection) {
            socialSection -> EventDataType.notification_social
            contentSection -> EventDataType.notification_content
            else -> EventDataType.notification_recent
        }
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, dataType)
                .submit()
    }

    /**
     * Runs after selectFilterSection, so targetId describes the section that was just selected;
     * taps on any other view send a null type.
     */
    private fun trackTap(view: View, success: Boolean) {
        val dataType = when (view) {
            clearFilterView -> EventDataType.notification_clear
            socialFilter -> EventDataType.notification_social
            contentFilter -> EventDataType.notification_content
            else -> null
        }
        val targetId = when (currentSection) {
            socialSection -> EventDataType.notification_social
            contentSection -> EventDataType.notification_content
            else -> EventDataType.notification_recent
        }
        UsageEvent.create(
                UsageEvent.EventAction.tap_action,
                UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, dataType)
                .set(UsageEvent.CommonEventData.target_id, targetId)
                .set(UsageEvent.CommonEventData.success, success)
                .submit()
    }

    private fun switchSection(section: Section?): Boolean {
        // A null current section always switches, even to null. Switching to the same section
        // returns false and keeps the existing subscription.
        if (currentSection == null || currentSection != section) {
            currentSection = section

            // The old section's stream must be disposed before the new one is subscribed.
            sectionSubscription?.dispose()
            sectionSubscription = null

            section?.let { newSection ->
                sectionSubscription = newSection.stateEvents.events()
                        .bindToView(view)
                        // Only fetch start, fetch end and error events are of interest here
                        .filter {
                            it is Section.SectionItemEvent.FetchStarted ||
                                    it is Section.SectionItemEvent.FetchEnded ||
                                    it is Section.SectionItemEvent.FetchFailed
                        }
                        .observeOnMain()
                        .doOnNext { sectionEvent ->
                            when (sectionEvent) {
                                is Section.SectionItemEvent.FetchStarted -> {
                                    // Load-more fetches leave the top spinner off.
                                    if (!sectionEvent.isLoadMore) {
                                        setRefreshing(true)
                                    }
                                }

                                is Section.SectionItemEvent.FetchEnded -> {
                                    val sectionItems = newSection.items
                                    val hasSectionItems = sectionItems.isNotEmpty()
                                    // Only when items exist are they all marked read, followed by
                                    // a null-item call, and the unread count reset to zero.
                                    if (hasSectionItems) {
                                        sectionItems.forEach { FlipboardManager.instance.markItemRead(newSection, it) }
                                        FlipboardManager.instance.markItemRead(newSection, null)
                                        FlipboardManager.instance.currentUser.setUnreadNotificationCount(0)
                                    }
                                    // hasSectionItems doubles as initialFetch, so the push prompt
                                    // follows only a fetch that returned items.
                                    bindItems(newSection, hasSectionItems)
                                    setRefreshing(false)
                                }

                                else -> {
                                    // A FetchFailed rebinds whatever items remain, without the
                                    // prompt.
                                    bindItems(newSection, false)
                                    setRefreshing(false)
                                }
                            }
                        }
                        .subscribeWith(NoOpConsumer())

                // The subscription is set up before refresh so events emitted by that fetch reach
                // the handler above.
                refresh()

            } ?: run {
                // A null section leaves an empty list, which makes the empty view visible.
                adapter.setItems(section, emptyList())
            }

            trackEnter()
            return true
        }

        return false
    }

    private fun maybeShowPushPrompt() {
        if (shouldShowPushPrompt) {
            NotificationHelper.showPushPrompt(activity)
        }
    }

    /**
     * fetchSection returns true when a fetch begins; only then is the list cleared, pagination
     * reset, the spinner shown and the list scrolled up. bindItems always runs afterwards with the
     * section's current items.
     */
    private fun refresh() {
        currentSection?.let {
            val sectionFetched = FeedUpdater.fetchSection(it, false, false, ConfigProvider.getConfig().notificationFetchLimitOverride)
            if (sectionFetched) {
                adapter.setItems(it, emptyList())
                paginationListener.reset()
                setRefreshing(true)
                scrollToTop()
            }
            // refresh the list with existing items
            bindItems(it, false)
        }
    }

    /**
     * Also driven from the section events above, so the spinner reflects fetch state and not just
     * swipe gestures.
     */
    fun setRefreshing(refreshing: Boolean) {
        swipeRefresh.isRefreshing = refreshing
    }

    override fun onPageEnter(source: String, referringSource: String?) {
        maybeShowPushPrompt()
        // Arriving from a push notification forces the social filter on.
        if (referringSource == "push_notification") {
            socialFilter.isChecked = true
            contentFilter.isChecked = false
        }
        // While no section is set yet, selectFilterSection will switch and record the enter
        // itself.
        if (currentSection != null) {
            trackEnter()
        }
        selectFilterSection()
    }

    /**
     * Treats the section's first item as the newest and passes its creation date to the adapter.
     */
    override fun markAsRead() {
        currentSection?.items?.let { items ->
            items.firstOrNull()?.let { newestItem ->
                adapter.markNewestRead(newestItem.dateCreated)
            }
        }
    }

    /**
     * Layout positions map directly to adapter indexes, and subList's end is exclusive, hence the
     * +1. For example, first 2 and last 5 give subList(2, 6), which is four entries before null
     * items are dropped.
     */
    fun getVisibleItems(): List<FeedItem> {
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        if (firstVisible == RecyclerView.NO_POSITION) return emptyList()
        return adapter.items
                .map {
                    it.item
                }
                .subList(firstVisible, layoutManager.findLastVisibleItemPosition() + 1)
                .filterNotNull()
    }

    fun getSection(): Section? {
        return currentSection
    }

    /**
     * Leaves currentSection set, so a later switch to the same section returns false without
     * resubscribing.
     */
    fun cancelSubscription() {
        sectionSubscription?.dispose()
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * Shows/hides the given [view] depending on whether there are items in the adapter
     */
    private class EmptyStateObserver(
            private val view: View,
            private val notifications: NotificationsView
    ) : RecyclerView.AdapterDataObserver() {
        /**
         * Count changes arrive as full changes, inserts or removes, so only these three callbacks
         * update the empty view.
         */
        override fun onChanged() {
            super.onChanged()
            updateEmptyView()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            updateEmptyView()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            updateEmptyView()
        }

        fun updateEmptyView() {
            // Reads the outer adapter's count directly, so its result counts offline and footer
            // rows too.
            view.visibility = if (notifications.adapter.itemCount == 0) View.VISIBLE else View.GONE
        }
    }

    companion object {
        /**
         * Click handlers receive the view instance explicitly so they can reach its private
         * members.
         */
        private fun openPushSettings(notifications: NotificationsView, v: View) {
            FLPreferenceActivity.launch(notifications.activity, FLPreferenceActivity.TargetScreen.PushNotifications)
        }

        private fun onEmptyRefreshClicked(notifications: NotificationsView, v: View) {
            notifications.refresh()
        }

        /**
         * Unchecking both toggles makes selectFilterSection fall back to the home section.
         */
        private fun onClearFilterClicked(notifications: NotificationsView, v: View) {
            notifications.socialFilter.isChecked = false
            notifications.contentFilter.isChecked = false
            val success = notifications.selectFilterSection()
            notifications.trackTap(v, success)
        }

        /**
         * CompoundButton toggles its checked state before calling the click listener, so
         * selectFilterSection sees the new state.
         */
        private fun onSocialFilterClicked(notifications: NotificationsView, v: View) {
            val success = notifications.selectFilterSection()
            notifications.trackTap(v, success)
        }

        /**
         * If social is still checked, checking content does not switch sections, and the tap is
         * tracked with success false.
         */
        private fun onContentFilterClicked(notifications: NotificationsView, v: View) {
            val success = notifications.selectFilterSection()
            notifications.trackTap(v, success)
        }
    }
}
