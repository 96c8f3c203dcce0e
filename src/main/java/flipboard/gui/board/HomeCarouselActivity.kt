/*
 * Hosts the home carousel behind a bottom navigation bar and decides on each launch whether to
 * show it at all. On first launch, onCreate sends the user to the briefing or first-launch screen
 * and finishes before either presenter is built; both lateinit presenters therefore exist only
 * after that check passes. Otherwise the launch extras are copied once into the retained
 * HomeViewModel, the carousel presenter and the bottom nav controller are built, and branch deep
 * links are routed. The companion turns a NavTarget into the same extras that onCreate and
 * onNewIntent read back. Each resume posts a chain of prompts that stops at the first step that
 * reports success.
 */
package flipboard.gui.board

import com.flipboard.evsafen.CustomFeedNavigator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import com.flipboard.branch.BranchProvider
import com.flipboard.data.models.BranchProperties
import app.startup.BriefingIntents
import app.startup.IntentNavigator
import app.startup.LocationHelper
import app.startup.SectionStateStore
import app.startup.UserCommSeenStore
import app.startup.UserCommsManager
import util.bindToActivity
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.HiltViewModel
import dialogs.LengthenUrlSubject
import extensions.intExtra
import extensions.stringExtra
import app.experiments.DynamicHomeFlags
import flipboard.activities.ActivityState
import flipboard.consent.ConsentHelper
import flipboard.gui.BottomNavController
import flipboard.gui.HomeCarouselPresenter
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionState
import flipboard.history.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import flipboard.service.UpdateAndRatePrompts
import flipboard.util.FlipLogger
import javax.inject.Inject
import app.inject.LocaleOverride
import app.messaging.NoOpConsumer
import app.tile.TableOfContents.SortOrder
import app.tile.TableOfContents.TocCategory
import app.tile.TableOfContents.TocState
import usage.UsageTracker

@AndroidEntryPoint
class HomeCarouselActivity : HomeCarouselActivityBase() {

    /**
     * Assigned in onCreate only after the first-launch redirect, so an activity that finished
     * early never sets these; onDestroy and onNewIntent check isInitialized before using
     * bottomNavUiPresenter.
     */
    private lateinit var homeCarouselPresenter: HomeCarouselPresenter
    private lateinit var bottomNavUiPresenter: BottomNavController

    /**
     * Read from the launch intent in onCreate and cleared in onPause, so the startup-only prompts
     * in showNextPrompt can run only on the resumes before the first pause.
     */
    private var fromFirstLaunch = false
    private var fromStartup = false

    /**
     * navIntentWithTarget maps each target to a page index and/or a target key: Home 1,
     * ContentGuide 2, ViewHistory 3, TocTarget 4, CreateBoard the create_board key, and any
     * SectionTarget the section key plus its id. Profile and Notifications hit neither branch and
     * get page 0 with no key.
     */
    sealed class NavTarget {
        class Home : NavTarget()
        class ContentGuide(val groupId: String? = null) : NavTarget()
        class ViewHistory : NavTarget()
        class TocTarget : NavTarget()
        open class SectionTarget(val sectionId: String) : NavTarget()
        /**
         * Being a SectionTarget, it goes through the section branch with this fixed section id and
         * page index 0.
         */
        class CoverStories : SectionTarget("auth/flipboard/coverstories")
        class CreateBoard : NavTarget()
        /** The user's profile and the notifications (IntentNavigator's openProfile / openNotifications). */
        class Profile : NavTarget()
        class Notifications : NavTarget()
    }

    /**
     * Retained by ViewModelProvider across activity recreation, so it holds the launch target, the
     * per-section view state and flags, and the table-of-contents filter state (category, query,
     * sort order).
     */
    @HiltViewModel
    class HomeViewModel @Inject constructor(
        private val branchProvider: BranchProvider
    ) : ActivityState(), SectionStateStore, TocState {
        /**
         * Changed only through setFlag.
         */
        override var isEnabled = false

        /**
         * Filled once from the launch intent by initOnce; target is cleared after a create-board
         * launch so a recreated activity does not open that screen again.
         */
        var target: String? = null
        var targetSectionId: String? = null
        var targetPageIndex = 0

        override var isFiltered = false
        private var initialized = false

        override val sectionViews = mutableMapOf<Section, SectionState>()
        override val sectionSource = "home_carousel"

        override val sectionFlags = mutableMapOf<Section, Boolean>()
        override val sectionTitles = mutableMapOf<Section, String>()
        override var category: TocCategory = TocCategory.ALL
        override var query: CharSequence = ""
        override var sortOrder: SortOrder = SortOrder.USER_DEFINED

        override fun setFlag(flag: Boolean) {
            isEnabled = flag
        }

        fun getBranchProperties(context: Context): BranchProperties? {
            return branchProvider.getStoredProperties(context)
        }

        /**
         * Runs the block only on the first call for this instance. For example, after a rotation
         * onCreate calls this again with the same intent, but the stored target stays as left,
         * including null after a create-board launch.
         */
        fun initOnce(initialization: (HomeViewModel) -> Unit) {
            if (!initialized) {
                initialized = true
                initialization(this)
            }
        }
    }

    /**
     * Created lazily on first access; the provider scoped to this activity hands back the same
     * retained instance after recreation.
     */
    private val viewModel: HomeViewModel by lazy { ViewModelProvider(this).get(HomeViewModel::class.java) }

    override fun createViewModel(): HomeViewModel = viewModel

    /**
     * The report items, screen name and current section all come from whichever page the bottom
     * nav controller is showing.
     */
    override fun getReportItems(): List<FeedItem>? {
        return bottomNavUiPresenter.getCurrentFeedItems()
    }

    override fun getScreenName(): String = bottomNavUiPresenter.getCurrentPageKey()

    override fun getCurrentSection(): Section? = bottomNavUiPresenter.getCurrentSection()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
        // The location helper gets the app-launch source, the same one used when showNextPrompt
        // asks for the location prompt.
        LocationHelper.onActivityResult(this, requestCode, resultCode, location_source_app_launch)
    }

    override fun onDestroy() {
        // The guard covers activities that finished in onCreate before the controller was built.
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.refreshNotifications()
        }
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchedByFlipboard = true
        // A missing nav-from extra is recorded as "unknown".
        val navFrom = intent.getStringExtra(extra_nav_from) ?: "unknown"
        fromFirstLaunch = intent.getBooleanExtra(extra_from_first_launch, false)
        // A user counts as new only when both the first-launch and new-user extras are true.
        val isNewUser = fromFirstLaunch && intent.getBooleanExtra(extra_new_user, false)
        FlipLogger.internalLogger.debug("Is from first launch: $fromFirstLaunch" + " - Is new user: $isNewUser")
        fromStartup = navFrom == nav_from_startup

        // Redirects and finishes before setBottomSheetEnabled or any presenter setup, returning
        // right away so none of the code below runs.
        if (FlipboardManager.instance.isDoFirstLaunch) {
            if (FlipboardManager.instance.isBriefingPlus) {
                BriefingIntents.openBriefing(this, navFrom, "briefing_plus_unknown")
            } else {
                SettingsPrefs.getGlobalSharedPrefs().edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                val firstLaunchIntent = IntentNavigator.firstLaunchIntent(this, navFrom)
                // Every extra of the incoming intent is copied onto the first-launch intent.
                firstLaunchIntent.putExtras(intent)
                startActivity(firstLaunchIntent)
            }
            finish()
            return
        }

        setBottomSheetEnabled(true)

        // Reads the page index (default 0), the target key and the section id only on the view
        // model's first onCreate.
        viewModel.initOnce {
            it.targetPageIndex = intent.intExtra(extra_target_page_index, 0)
            it.target = intent.stringExtra(extra_home_carousel_target)
            it.targetSectionId = intent.stringExtra(extra_home_carousel_target_section_id)
        }
        // A create-board target opens the custom feed creation screen once, then is cleared.
        if (viewModel.target == extra_home_carousel_target_create_board) {
            viewModel.target = null
            CustomFeedNavigator.launch(this, navFrom)
        }

        // The carousel presenter receives the saved state and is built first because the bottom
        // nav controller takes it as a parameter.
        homeCarouselPresenter = HomeCarouselPresenter(this, viewModel, savedInstanceState)
        val contentGuideGroupId = intent.getStringExtra(extra_content_guide_target_group_id)
        bottomNavUiPresenter = BottomNavController(this, viewModel, homeCarouselPresenter, contentGuideGroupId, navFrom)
        setContentView(bottomNavUiPresenter.getContentView())
        interceptTouches = false

        // Back presses go to handleBack, which closes an open bottom sheet before the controller
        // sees the press.
        addOnBackPressedListener(::handleBack)

        // Post open from Widget
        if (intent.stringExtra(extra_launch_from) == "widget") {
            // Widget launches are recorded as a deep link to the cover stories section.
            UsageTracker.trackDeepLink(intent, "auth/flipboard/coverstories", null, null)
        }

        FlipboardManager.instance.currentUser.run {
            // The current time decides whether notifications are due; if so, the user info is
            // refreshed with a null argument.
            val now = System.currentTimeMillis()
            if (this.shouldRefreshNotifications(now)) {
                this.refreshUserInfo(null)
            }
        }

        // Branch deep-link routing is skipped for new users; otherwise stored branch properties,
        // when present, open the section named by their remote id.
        if (!isNewUser) {
            viewModel.getBranchProperties(this)?.let {
                // Route branch.io deep link
                SectionLauncher.fromSectionId(it.remoteId).open(this, "branch_deep_link")
            }
        }
    }

    /**
     * Only the page index (default 0), the content-guide group and nav-from are read here, so
     * target keys and section ids in a new intent are ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val targetPageIndex = intent.intExtra(extra_target_page_index, 0)
        val groupSlug = intent.stringExtra(extra_content_guide_target_group_id)
        val navFrom = intent.stringExtra(extra_nav_from)
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.navigateToPage(targetPageIndex, groupSlug, navFrom)
        }
    }

    override fun onPause() {
        fromFirstLaunch = false
        fromStartup = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        UpdateAndRatePrompts.showRatePromptIfDue(this)
        // Posted to the content view so the prompt chain runs on the UI thread after the work
        // already queued there.
        contentView.post(::showNextPrompt)
        // Each time the dismiss subject emits the follow-tab tip id, that tip is shown anchored to
        // the bottom nav's table-of-contents view; the stream is bound to this activity's
        // lifecycle.
        UserCommsManager.dismissSubject.asObservable()
            .bindToActivity(this)
            .doOnNext {
                if (it == "follow_tab_tip_id") {
                    UserCommsManager.showUserCommById(this, "follow_tab_tip_id", bottomNavUiPresenter.getTocView())
                }
            }
            .subscribe(NoOpConsumer())
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // The presenter's pending callback waits until the fragments have resumed.
        homeCarouselPresenter.runPendingCallback()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.onSaveInstanceState(outState)
    }

    /**
     * @return `true` if back press was handled
     */
    private fun handleBack(): Boolean {
        // An open bottom sheet takes priority and consumes the press; otherwise the controller's
        // result says whether it was handled.
        return if (bottomSheetLayout.isSheetShowing) {
            bottomSheetLayout.dismissSheet()
            true
        } else {
            bottomNavUiPresenter.onBackPressed()
        }
    }

    private fun showSearchTopicsHint(): Boolean {
        // True only when dynamic home is forced and the search tooltip has not been seen, and in
        // that case the tooltip is shown.
        return if (DynamicHomeFlags.getForceDynamicHome() && !UserCommSeenStore.hasSeenUserComm("search_more_topics_tooltip")) {
            homeCarouselPresenter.showSearchTooltip()
            true
        } else {
            false
        }
    }

    private fun showNextPrompt() {
        // The consent check runs on every resume. The remaining steps run only on a startup launch
        // that is not a first launch, and the else-if chain stops at the first condition that is
        // true.
        if (ConsentHelper.tryRetrieveConsentStatus(this)) {
            logDebug("attempting to show GDPR consent prompt")
        } else if (!fromFirstLaunch && fromStartup) {
            // When the privacy-policy check returns true, this method only logs and the later
            // prompts are skipped.
            if (LengthenUrlSubject.isPrivacyPolicyChanged(this)) {
                logDebug("Showing privacy policy changed dialog")
            } else if (LocaleOverride.isEnglishLocale() && !UserCommSeenStore.hasSeenUserComm("launch_group_magazines")) {
                UserCommsManager.showLaunchGroupMagazines(this)
                logDebug("Showing Group Magazines EDU")
            } else if (showSearchTopicsHint()) {
                logDebug("Showing search more topics hint")
            } else if (LocationHelper.showLocationPrompt(this, location_source_app_launch)) {
                logDebug("showing local topics prompt")
            } else if (!UserCommSeenStore.hasSeenUserComm("personalize_for_you")) {
                UserCommsManager.markSeen("personalize_for_you")
            } else if (bottomNavUiPresenter.showEducationOverlay(ViewHistoryHelper::showProfileTabTooltip)) {
                logDebug("Showing view history EDU")
            } else if (ConsentHelper.tryRetrieveConsentStatus(this, true)) {
                logDebug("attempting to show GDPR consent prompt, forcing a use of the consent library")
            }
        }
    }

    /** Logs to the internal logger's tag when it is enabled. */
    private fun logDebug(message: String) {
        val log = FlipLogger.internalLogger
        if (log.isEnabled) {
            val tag = FlipLogger.defaultTag
            // When the internal logger is not the main logger, the tag gets its name appended,
            // e.g. "tag: name"; otherwise the plain default tag is used.
            Log.d(if (log !== FlipLogger.main) "$tag: ${log.name}" else tag, message)
        }
    }

    /** Creates an intent for [HomeCarouselActivity]. */
    companion object {

        /**
         * Returns an Intent for HomeCarouselActivity.
         *
         * @param navFrom the string describing where the user previously navigated from
         * @return return an Intent for HomeCarouselActivity
         */
        @JvmStatic
        fun navIntent(context: Context, navFrom: String): Intent {
            // Same as navIntentWithTarget with no target: no target key and page index 0.
            val intent: Intent = navIntentWithTarget(context, navFrom)
            return intent
        }

        /**
         * Returns an Intent for HomeCarouselActivity.
         *
         * @param navFrom the string describing where the user previously navigated from
         * @param target a targeted location after this action
         *
         * @return return an Intent for HomeCarouselActivity
         */
        @JvmStatic
        fun navIntentWithTarget(
            context: Context,
            navFrom: String,
            target: NavTarget? = null
        ): Intent {
            val i = Intent(context, HomeCarouselActivity::class.java)
            i.putExtra(extra_nav_from, navFrom)
            // NEW_TASK with CLEAR_TASK finishes any activities already in the task, so this
            // activity starts as its root.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            var key: String? = null
            when (target) {
                is NavTarget.CreateBoard -> key = extra_home_carousel_target_create_board
                is NavTarget.SectionTarget -> {
                    key = extra_home_carousel_target_section
                    i.putExtra(extra_home_carousel_target_section_id, target.sectionId)
                }
                else -> {}
            }
            // The key stays null for targets other than CreateBoard and SectionTarget, so onCreate
            // then reads a null target.
            i.putExtra(extra_home_carousel_target, key)
            // Example: a ContentGuide with group "g" gives no target key, group extra "g" and page
            // 2; CoverStories gives key "section", its section id and page 0.
            val pageIndex = when (target) {
                is NavTarget.Home -> 1
                is NavTarget.ContentGuide -> {
                    i.putExtra(extra_content_guide_target_group_id, target.groupId)
                    2
                }
                is NavTarget.ViewHistory -> 3
                is NavTarget.TocTarget -> 4
                else -> 0
            }
            i.putExtra(extra_target_page_index, pageIndex)
            return i
        }

    }
}

/**
 * Private to this file, these keys tie the intent builders to the reads in onCreate and
 * onNewIntent, so any change must be made on both sides.
 */
private const val extra_nav_from = "flipboard_nav_from"
private const val extra_from_first_launch = "from_first_launch"
private const val extra_new_user = "new_user"
private const val extra_launch_from = "launch_from"
private const val nav_from_startup = "startup"
private const val location_source_app_launch = "app_launch"
private const val extra_content_guide_target_group_id = "extra_content_guide_target_group_id"
private const val extra_home_carousel_target = "extra_home_carousel_target"
private const val extra_home_carousel_target_create_board = "create_board"
private const val extra_home_carousel_target_section = "section"
private const val extra_home_carousel_target_section_id = "extra_home_carousel_target_section_id"
private const val extra_target_page_index = "extra_target_page_index"
