/*
 * Builds the home screen's bottom navigation: one inflated layout holds a ViewFlipper of page
 * content and a bar of tab icons, and five pages keyed 0 to 4 each pair a presenter (a CardView)
 * with its tab item. Construction adds each page's view to the flipper and its tab to the bar in
 * map order, then selects the page index stored in the view model. Every switch goes through
 * selectPage, which keeps currentPage, the view model's targetPageIndex, the selected tab and the
 * flipper's displayed child in step. Selecting the page already shown refreshes it instead of
 * switching. Other screens query the current presenter for its items, section and key, and a
 * notification count observer toggles the dot on the notifications tab.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.ProfileBoardView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.notifications.NotificationsView
import resources.R
import search.SearchController
import app.tile.TableOfContents

class BottomNavController(
    activity: FlipboardActivity,
    private val viewModel: HomeCarouselActivity.HomeViewModel,
    homeCarouselPresenter: HomeCarouselPresenter,
    initialQuery: String?,
    initialNavFrom: String
) {
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)
    private val viewFlipper: ViewFlipper = contentView.findViewById(R.id.bottom_nav_ui_view_flipper)
    private val bottomNavContainer: ViewGroup = contentView.findViewById(R.id.bottom_nav_ui_bottom_nav)

    private val tocController = TableOfContents(activity, viewModel, true)
    private val searchController = SearchController(activity, viewFlipper, initialQuery)
    private val notificationsPresenterLazy = lazy { NotificationsView(activity) }
    private val notificationsPresenter by notificationsPresenterLazy
    private val profilePresenter = ProfileBoardView(activity)

    private val homePage = NavPage("home", homeCarouselPresenter, BottomNavItem(activity, bottomNavContainer, R.drawable.home, R.string.home))
    private val tocPage = NavPage("toc", tocController, BottomNavItem(activity, bottomNavContainer, R.drawable.toc, R.string.toc))
    private val searchPage = NavPage("search", searchController, BottomNavItem(activity, bottomNavContainer, R.drawable.search, R.string.search))
    /**
     * Both lazy holders are read as soon as pages is built below, so the notifications view and
     * its page exist from construction on.
     */
    private val notificationsPageLazy = lazy { NavPage("notifications", notificationsPresenter, BottomNavItem(activity, bottomNavContainer, R.drawable.notifications, R.string.notifications)) }
    private val notificationsPage by notificationsPageLazy
    private val profilePage = NavPage("profile", profilePresenter, BottomNavItem(activity, bottomNavContainer, R.drawable.profile, R.string.profile))

    /**
     * Keys double as child positions in viewFlipper: mapOf keeps insertion order, so the init loop
     * adds views in key order and displayedChild = pageIndex shows the matching page.
     * onNotificationsCountChanged relies on index 3 being notifications.
     */
    private val pages = mapOf(
        0 to homePage,
        1 to tocPage,
        2 to searchPage,
        3 to notificationsPage,
        4 to profilePage
    )

    /**
     * Starts as the home page; the init block's animated selectPage then moves it to the stored
     * target.
     */
    private var currentPage = pages.values.first()

    init {
        for ((pageIndex, page) in pages) {
            viewFlipper.addView(page.presenter.view)
            val navView = page.navItem.getView()
            // A tap on another tab logs a home_tab usage event naming the target and source pages;
            // a tap on the current tab logs nothing, and selectPage then refreshes that page.
            navView.setOnClickListener {
                if (page != currentPage) {
                    val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                    event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.home_tab)
                    event.set(UsageEvent.CommonEventData.method, page.pageKey)
                    event.set(UsageEvent.CommonEventData.nav_from, currentPage.pageKey)
                    event.submit(true)
                }
                selectPage(pageIndex, page)
            }
            bottomNavContainer.addView(navView)
        }
        // The stored index must be one of the keys 0..4; any other value throws
        // IllegalArgumentException. animate = true makes selectPage run the full switch even when
        // the target is home, already held in currentPage, so the tab gets its selected state, and
        // it skips reset() on the page being left.
        val initialIndex = viewModel.targetPageIndex
        val initialPage = requireNotNull(pages[initialIndex]) { "Invalid page index: $initialIndex" }
        selectPage(initialIndex, initialPage, animate = true, navFrom = initialNavFrom)
        NotificationBadgeBinder.observeNotificationCount(activity, ::onNotificationsCountChanged)
    }

    fun getContentView(): View = contentView

    /**
     * Only the home and notifications pages expose items; every other page yields null.
     */
    fun getCurrentFeedItems(): List<FeedItem>? = when (val presenter = currentPage.presenter) {
        is HomeCarouselPresenter -> presenter.getFeedItems()
        is NotificationsView -> presenter.getVisibleItems()
        else -> null
    }

    /**
     * The home page reports its current section id rather than a fixed key.
     */
    fun getCurrentPageKey(): String = when (val presenter = currentPage.presenter) {
        is HomeCarouselPresenter -> presenter.getCurrentSectionId()
        is TableOfContents -> "bottom_nav_page_toc"
        is SearchController -> "bottom_nav_page_search"
        is NotificationsView -> "bottom_nav_page_notifications"
        is ProfileBoardView -> "bottom_nav_page_profile"
        else -> "bottom_nav_page_unknown"
    }

    fun getCurrentSection(): Section? = when (val presenter = currentPage.presenter) {
        is HomeCarouselPresenter -> presenter.getCurrentSection()
        is NotificationsView -> presenter.getSection()
        else -> null
    }

    /**
     * Home handles back itself and its answer is returned; from any other page back jumps to home,
     * resetting the page left, and reports the press as consumed.
     */
    fun onBackPressed(): Boolean {
        val presenter = currentPage.presenter
        if (presenter is HomeCarouselPresenter) {
            return presenter.onBackPressed()
        }
        pages[0]?.let { selectPage(0, it, animate = false, pageTitle = null, navFrom = null) }
        return true
    }

    fun refreshNotifications() {
        notificationsPresenter.cancelSubscription()
    }

    fun navigateToPage(pageIndex: Int, pageTitle: String?, navFrom: String?) {
        pages[pageIndex]?.let { selectPage(pageIndex, it, animate = false, pageTitle = pageTitle, navFrom = navFrom) }
    }

    /**
     * The callback gets the profile tab's view as its anchor, and its result is returned.
     */
    fun showEducationOverlay(tryShowEdu: (View) -> Boolean): Boolean = tryShowEdu(profilePage.navItem.getView())

    fun getTocView(): View = tocPage.navItem.getView()

    private fun onNotificationsCountChanged(unreadCount: Int) {
        pages[3]?.navItem?.setDotVisible(unreadCount > 0)
    }

    /**
     * Runs when the shown page is selected again: home calls onBackPressed with its result
     * ignored, search receives the title, and the other presenters scroll to top or reload their
     * section.
     */
    private fun refreshPage(page: NavPage, pageTitle: String?) {
        when (val presenter = page.presenter) {
            is HomeCarouselPresenter -> presenter.onBackPressed()
            is TableOfContents -> presenter.scrollToTop()
            is SearchController -> presenter.onReselected(pageTitle)
            is NotificationsView -> presenter.scrollToTop()
            is ProfileBoardView -> presenter.refreshCurrentSection()
        }
    }

    /**
     * Non-animated switches call reset() on the page being left; pageTitle and navFrom go to
     * setTitles, with navFrom defaulting to bottom_nav. Example: navigateToPage(2, "x", null) from
     * home unselects home's tab, resets home, stores 2 in the view model, selects the search tab,
     * sets titles ("x", "bottom_nav") and shows flipper child 2.
     */
    private fun selectPage(pageIndex: Int, page: NavPage, animate: Boolean = false, pageTitle: String? = null, navFrom: String? = null) {
        if (!animate && page == currentPage) {
            refreshPage(currentPage, pageTitle)
            return
        }
        currentPage.navItem.setSelectedState(false)
        if (!animate) {
            currentPage.presenter.reset()
        }
        currentPage = page
        viewModel.targetPageIndex = pageIndex
        page.navItem.setSelectedState(true)
        page.presenter.setTitles(pageTitle, navFrom ?: "bottom_nav")
        viewFlipper.displayedChild = pageIndex
    }

    private class NavPage(val pageKey: String, val presenter: CardView, val navItem: BottomNavItem)

    /**
     * Inflates one tab view with parent's layout params but without attaching it; the init loop
     * adds it to the bar. Unselected icons draw at 0.32 alpha, selected ones at full alpha with
     * the bottom line shown. The label string is used only as the content description.
     */
    private class BottomNavItem(context: Context, parent: ViewGroup, iconResId: Int, labelResId: Int) {
        private val view: View = LayoutInflater.from(context).inflate(R.layout.bottom_nav_view, parent, false)
        private val iconView: ImageView = view.findViewById(R.id.bottom_nav_view_icon)
        private val dotView: View = view.findViewById(R.id.bottom_nav_view_dot)
        private val bottomLine: View = view.findViewById(R.id.bottom_nav_view_bottom_line)

        fun getView(): View = view

        init {
            iconView.setImageResource(iconResId)
            iconView.alpha = 0.32f
            iconView.contentDescription = context.getString(labelResId)
        }

        fun setSelectedState(selected: Boolean) {
            iconView.isSelected = selected
            iconView.alpha = if (selected) 1f else 0.32f
            bottomLine.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }

        /**
         * GONE rather than INVISIBLE, so a hidden dot takes no space.
         */
        fun setDotVisible(visible: Boolean) {
            dotView.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
