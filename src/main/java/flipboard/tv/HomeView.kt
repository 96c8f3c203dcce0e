/*
 * Builds the TV home screen: a vertical list fed by HomeContentAdapter, a pull-to-refresh control,
 * an optional logo and divider, and a following button. A load pairs the premium content guide,
 * fetched on an IO thread, with the refreshed feed sections behind the configured home groups. The
 * pair is then handed to the adapter on the main thread. Row clicks come back through the
 * EventHandler created here and open a local TV screen, a section or an item. Session updates
 * reload the content, and settings updates re-check whether the following button shows.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.flipboard.data.models.ValidSectionLink
import res.R
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.gui.CardView
import flipboard.gui.section.ItemNavigator
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.BaseUserSessionA
import flipboard.service.ConfigManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.service.UserSettings
import validitem.Item
import util.RxUtils
import app.startup.ThanksGate
import util.bindToView
import app.startup.isThanksSection
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import app.messaging.NoOpConsumer

/**
 * The homepage of Flipboard TV.
 *
 * This view should only show media content, not web articles.
 */
class HomeView(val activity: FlipboardActivity, showLogo: Boolean) : ConstraintLayout(activity), CardView {

    /**
     * With attachToRoot true, inflate returns the parent, so rootView is this view with the layout
     * inflated into it.
     */
    private val rootView: View = LayoutInflater.from(activity).inflate(R.layout.flipboard_tv_home, this, true)
    private val swipeRefresh: SwipeRefreshLayout
    private val adapter: HomeContentAdapter
    private val rowListener: EventHandler
    private val followingButton: View
    /**
     * Blocks overlapping loads; only onLoadComplete clears it.
     */
    private var loading: Boolean = false

    init {
        rootView.apply {
            layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        val logoView = rootView.findViewById<View>(R.id.flipboard_tv_home_logo)
        val dividerView = rootView.findViewById<View>(R.id.flipboard_tv_home_divider)
        if (showLogo) {
            logoView.visibility = View.VISIBLE
            dividerView.visibility = View.VISIBLE
        } else {
            logoView.visibility = View.GONE
            dividerView.visibility = View.GONE
        }
        rowListener = object : EventHandler {
            override fun onSectionLinkClicked(sectionLink: ValidSectionLink) {
                // A link whose remote id equals the configured local TV id opens a dedicated
                // activity instead of a normal section.
                if (sectionLink.remoteid == ConfigManager.getConfig().flipboardTvLocalRemoteId) {
                    FlipboardLocalTvActivity.start(activity)
                } else {
                    SectionLauncher.Factory.create(sectionLink).open(activity, "flipboard_tv_home")
                }
            }

            override fun onItemClicked(item: Item<FeedItem>, sectionId: String, view: View) {
                // If the id is not among the user's sections, the click is ignored.
                val section = FlipboardManager.instance.user.getSectionById(sectionId) ?: return
                ItemNavigator.open(item, section, activity = activity, fromSeneca = false, view = view,
                        navFrom = "flipboard_tv_home")
            }
        }
        followingButton = rootView.findViewById<View>(R.id.flipboard_tv_home_following).apply {
            setOnClickListener { onTocClicked(it) }
        }
        adapter = HomeContentAdapter(activity, rowListener)
        swipeRefresh = rootView.findViewById<SwipeRefreshLayout>(R.id.flipboard_tv_home_refresh).apply {
            setColorSchemeResources(R.color.refresh_indicator)
            setOnRefreshListener { this@HomeView.onRefresh() }
        }

        rootView.findViewById<RecyclerView>(R.id.flipboard_tv_home_list).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = this@HomeView.adapter
        }
        // Sets the button's visibility before any settings update arrives.
        updateFollowButton()
        // Observed on the main thread and tied to rootView through bindToView. A session object
        // triggers a full reload, and a settings object only refreshes the following button.
        RxUtils.observeOnMain(UserSession.updates.stream)
                .doOnNext {
                    when (it) {
                        is BaseUserSessionA -> {
                            reloadContent()
                        }
                        is UserSettings -> {
                            onSectionsChanged()
                        }
                    }
                }
                .bindToView(rootView)
                .subscribe()
    }


    /**
     * The first content load happens here rather than in init; the titles themselves are unused.
     */
    override fun setTitles(title: String?, subtitle: String?) {
        loadContents()
    }

    override fun reset() {}

    override val view: View get() = rootView

    private fun onTocClicked(view: View) {
        FlipboardTvTocActivity.start(activity, navFrom = "flipboard_tv_home")
    }

    private fun loadContents() {
        if (loading) return // only allow one request at a time
        loading = true
        // Shows the spinner for loads started by code as well as by a swipe.
        swipeRefresh.isRefreshing = true

        // Accounts that pass the thanks gate get one configured group list, and all others get the
        // no-subscription list.
        val homepageContent = if (ThanksGate.isAllThanksAccount) ConfigManager.getConfig().flipboardTvHomeContents else ConfigManager.getConfig().flipboardTvHomeContentsNoSub
        val contentGuideLoader = RxUtils
                .subscribeOnIo(FlipboardManager.instance.flapClient.getApi().getPremiumContentGuide())
        // Serialized so that emissions from the refresh, whatever thread they come from, reach zip
        // one at a time.
        val sectionPublisher = PublishSubject.create<List<Section>>().toSerialized()
        val sectionLoader = sectionPublisher
        // zip emits only once both the guide and a section list have arrived. It subscribes here,
        // before refreshSections runs below, because a PublishSubject does not replay lists
        // emitted before subscription.
        RxUtils.observeOnMain(Observable.zip(contentGuideLoader, sectionLoader) { guide, sections ->
            Pair(guide, sections)
        })
                .doOnNext { (guide, sections) ->
                    val configSections = guide.sections?.firstOrNull { it.isGroup("premium") }?.sections
                    // configSections comes from the first guide group marked premium and may be
                    // null, in which case setContents skips subhead groups.
                    adapter.setContents(homepageContent, sections, configSections)
                }.doFinally{
                    // doFinally runs on completion, error or disposal, so loading and the spinner
                    // are reset in each case.
                    onLoadComplete()}
                .subscribe(NoOpConsumer())

        // Load following sections for carousels.
        val sections = homepageContent
                .mapNotNull { it.remoteId }
                .mapNotNull { FlipboardManager.instance.user.getSectionById(it) }
        // Only home groups with a remoteId that maps to one of the user's sections are refreshed,
        // and the result is pushed into sectionLoader for the zip above.
        FeedUpdater.refreshSections(sections, true, false, 30,
                emitter = sectionLoader)
    }

    private fun onLoadComplete() {
        loading = false
        swipeRefresh.isRefreshing = false
    }

    private fun onRefresh() {
        loadContents()
    }

    private fun reloadContent() {
        loadContents()
    }

    private fun onSectionsChanged() {
        updateFollowButton()
    }

    private fun updateFollowButton() {
        val sections = FlipboardManager.instance.user.sections
        // Visible only while at least one of the user's sections is a thanks section.
        followingButton.visibility = if (sections.any { it.isThanksSection() }) View.VISIBLE else View.GONE
    }

    /**
     * Callback from row holders to the hosting view for section-link and item clicks.
     */
    interface EventHandler {
        fun onSectionLinkClicked(sectionLink: ValidSectionLink)
        fun onItemClicked(item: Item<FeedItem>, sectionId: String, view: View)
    }
}
