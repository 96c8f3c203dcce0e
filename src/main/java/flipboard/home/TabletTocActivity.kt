/*
 * Hosts the tablet table of contents. onCreate builds a TocPresenter around a TocModel view model,
 * shows its flip view, then carries out the action named in the launch intent.
 * Launcher.createIntent writes that action as its enum name, and parseAction reads it back, so an
 * unknown name is dropped. A new intent asking for explore is only recorded in onNewIntent and is
 * carried out in onResumeFragments. The flip view's state travels through the saved-state bundle
 * under one key, which save and restore must share.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import extensions.getStringExtraSafe
import flipboard.activities.ActivityState
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.UpdateAndRatePrompts
import subjects.LengthenUrlSubject
import app.tile.TableOfContents

class TabletTocActivity : FlipboardActivity() {
    /**
     * Both this and viewModel are lazy. The presenter, and the ViewModelProvider lookup it pulls
     * in, are first created by the presenter.view access in onCreate.
     */
    val presenter by lazy { TocPresenter(this, viewModel) }
    /**
     * Set by onNewIntent for an explore request, and cleared in onResumeFragments once the group
     * is shown.
     */
    private var openExploreOnResume = false
    private var targetGroupId: String? = null
    private val viewModel by lazy { ViewModelProvider(this).get(TocModel::class.java) }

    enum class Action {
        OPEN_PROFILE,
        OPEN_TILES_PAGE,
        OPEN_EXPLORE,
        OPEN_NOTIFICATIONS
    }

    override fun getActivityState(): TocModel = viewModel

    override fun getScreenName() = "tablet_toc"

    override fun onCreate(bundle: Bundle?) {
        isBottomSheetEnabled = true
        super.onCreate(bundle)
        launchedByFlipboard = true
        interceptTouches = false
        setContentView(presenter.view)
        setFlipView(presenter.view)

        // A null extra, or a name that is not an Action constant, gives null, and then no page or
        // dialog is opened.
        val named = intent.getStringExtraSafe("extra_action_name")?.let { parseAction(it) }
        when (named) {
            Action.OPEN_PROFILE -> {
                presenter.openProfile()
            }
            Action.OPEN_TILES_PAGE -> {
                presenter.showTocPage()
            }
            Action.OPEN_EXPLORE -> {
                // createIntent adds no group id, so this is null unless the caller put the extra
                // itself.
                presenter.showGroup(intent.getStringExtra("extra_content_guide_target_group_id"))
            }
            Action.OPEN_NOTIFICATIONS -> {
                presenter.openNotifications()
            }
            null -> Unit
        }

        val user = FlipboardManager.instance.currentUser
        if (user.shouldRefreshNotifications(System.currentTimeMillis())) {
            user.refreshUserInfo(null)
        }
    }

    private fun parseAction(it: String): Action? {
        return try {
            Action.valueOf(it)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val actionName = intent.getStringExtraSafe("extra_action_name")
        val action = actionName?.let { parseAction(it) }
        // Other actions in a new intent are ignored here; only explore is queued.
        if (action == Action.OPEN_EXPLORE) {
            openExploreOnResume = true
            targetGroupId = intent.getStringExtraSafe("extra_content_guide_target_group_id")
        }
    }

    override fun onRestoreInstanceState(bundle: Bundle) {
        super.onRestoreInstanceState(bundle)
        bundle.getParcelable<Parcelable>("presenter_state")?.let { presenter.restoreState(it) }
    }

    override fun onResume() {
        super.onResume()
        UpdateAndRatePrompts.showRatePromptIfDue(this)
        LengthenUrlSubject.onActivityResumed(this)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Runs once per queued request: both fields are reset after showing, so later resumes do
        // nothing.
        if (openExploreOnResume) {
            presenter.showGroup(targetGroupId)
            openExploreOnResume = false
            targetGroupId = null
        }
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        // The key must match the one read in onRestoreInstanceState.
        bundle.putParcelable("presenter_state", presenter.saveState())
        super.onSaveInstanceState(bundle)
    }

    companion object Launcher {
        fun createIntent(context: Context, action: Action? = null): Intent =
            Intent(context, TabletTocActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK clears any existing task for this activity before it
                // starts, making it the root of a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                if (action != null) {
                    putExtra("extra_action_name", action.name)
                }
            }
    }

    /**
     * Keeps the state of the table of contents across configuration changes.
     */
    class TocModel : ActivityState(), TableOfContents.TocState {
        override var isFiltered: Boolean = false
        override var category: TableOfContents.TocCategory = TableOfContents.TocCategory.ALL
        override var query: CharSequence = ""
        override var sortOrder: TableOfContents.SortOrder = TableOfContents.SortOrder.USER_DEFINED
    }
}
