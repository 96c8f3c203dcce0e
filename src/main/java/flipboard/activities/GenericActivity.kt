/*
 * Chooses a GenericPresenter from an integer extra in the launch intent and picks a layout with or
 * without a toolbar based on that presenter. It then adds the presenter's view to a shared content
 * container. The screen name and activity results are forwarded to the presenter.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import flipboard.gui.actionbar.FLToolbar
import app.startup.CrashReporter
import res.LayoutIds
import res.ViewIds

class GenericActivity : BaseActivity() {
    private var presenter: GenericPresenter? = null

    override fun getScreenName(): String {
        val presenter = presenter
        // Falls back to a fixed name while no presenter is set, for example after an invalid type.
        return presenter?.getPresenterName() ?: "unknown_generic"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Type 0 opens UpdatePasswordPage and 1 opens ChangeEmailPage; a missing extra reads as
        // -1, so it is reported and the activity finishes before any layout is set.
        val presenter: GenericPresenter = when (intent.getIntExtra(EXTRA_TYPE, -1)) {
            0 -> {
                UpdatePasswordPage(this)
            }
            1 -> {
                ChangeEmailPage(this)
            }
            else -> {
                CrashReporter.reportThrowable(IllegalArgumentException("Invalid presenter type for GenericActivity"))
                finish()
                return
            }
        }
        this.presenter = presenter
        if (presenter.hasToolbar()) {
            setContentView(LayoutIds.activity_generic_with_toolbar)
            val toolbar: FLToolbar = findViewById(ViewIds.toolbar)
            setToolbar(toolbar)

            val title = presenter.getTitle()
            // A blank title leaves the toolbar title as the layout sets it.
            if (!title.isBlank()) {
                toolbar.setTitle(title)
            }
        } else {
            setContentView(LayoutIds.activity_generic)
        }

        // Presenters are fullscreen by default, which turns touch interception on.
        interceptTouches = presenter.isFullscreen()
        val parent = findViewById<ViewGroup>(ViewIds.generic_content_container)
        parent.addView(presenter.getView())
    }

    /**
     * A page shown in this activity supplies its view, title and result handling; by default it
     * has a toolbar and is fullscreen.
     */
    interface GenericPresenter {
        fun getPresenterName(): String?

        fun getView(): View

        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

        fun getTitle(): String

        fun hasToolbar(): Boolean = true

        fun isFullscreen(): Boolean = true
    }

    companion object {
        private const val EXTRA_TYPE = "extra_type"

        /**
         * The type must be 0 or 1 to pick a page; any other value makes the activity report an
         * error and finish.
         */
        fun createIntent(context: Context, type: Int): Intent {
            val intent = Intent(context, GenericActivity::class.java)
            intent.putExtra(EXTRA_TYPE, type)
            return intent
        }

        fun start(context: Context, type: Int) {
            context.startActivity(createIntent(context, type))
        }
    }
}
