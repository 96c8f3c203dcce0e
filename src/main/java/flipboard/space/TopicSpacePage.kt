package flipboard.space

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import app.feed.FeedSectionView
import app.startup.SectionStateStore
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.FeedBoardPage
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A page showing one section (topic space) as a feed: a [FeedSectionView] inside a container
 * padded by leftRightPadding, split evenly between both sides. The section, model, navFrom,
 * fromSection and fromItem are passed to the feed view; it has no onboarding, flip switch, flip
 * state callback or deep-link handling, so the other options are only kept, and change nothing.
 */
class TopicSpacePage(
    activity: FlipboardActivity,
    model: SectionStateStore,
    section: Section,
    navFrom: String,
    fromSection: Section? = null,
    fromItem: FeedItem? = null,
    private val fromDeepLink: Boolean = false,
    private val mockHomeCarousel: Boolean = false,
    private val openSocialCard: Boolean = false,
    leftRightPadding: Int = 0,
    private val showOnboarding: Boolean = true,
    private val overridePreferMobileLayout: Boolean = false,
    private val flipEnabled: Boolean = true,
    private val onFlipOpenStateChanged: ((Boolean) -> Unit)? = null,
) : FeedBoardPage {

    /** What the topic header's subsections bar keeps while the page lives. */
    class SavedState : SubsectionsBarState.SavedState()

    private val savedState = SavedState()

    private val sectionView = FeedSectionView(
        activity as FlipboardActivity,
        model,
        section,
        navFrom,
        showTitle = false,
        isEmbedded = false,
        savedState = savedState,
        parentSection = fromSection,
        item = fromItem,
    )

    val rootView: FrameLayout = FrameLayout(activity).apply {
        setPadding(leftRightPadding / 2, 0, leftRightPadding - leftRightPadding / 2, 0)
        addView(sectionView.getView())
    }

    override fun canReturnToTop(): Boolean = sectionView.canReturnToTop()

    override fun isLoading(): Boolean = sectionView.isLoading()

    override fun getSection(): Section? = sectionView.getSection()

    override fun getFeedItems(): List<FeedItem> = sectionView.getFeedItems()

    override fun getSavedBundle(): Bundle? = sectionView.getSavedBundle()

    override fun scrollToPosition(position: Int) = sectionView.scrollToPosition(position)

    override fun returnToTopOfFeed(animated: Boolean) = sectionView.returnToTopOfFeed(animated)

    override fun setLoadingState(isLoading: Boolean, isRefresh: Boolean) = sectionView.setLoadingState(isLoading, isRefresh)

    override fun refreshFeed() = sectionView.refreshFeed()

    override fun onCreate(savedInstanceState: Bundle?) = sectionView.onCreate(savedInstanceState)

    override fun onDestroy() = sectionView.onDestroy()

    override fun getView(): View = rootView

    override fun setAutoScroll(active: Boolean, fromUser: Boolean) = sectionView.setAutoScroll(active, fromUser)

    override fun onAppForegrounded() = sectionView.onAppForegrounded()
}
