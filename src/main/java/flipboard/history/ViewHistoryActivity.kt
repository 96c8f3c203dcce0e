/*
 * Hosts the view-history screen: the presenter builds the content from the history section and the
 * view model, and the activity forwards lifecycle events to it. The loading state is on after
 * creation and resume, and off after pause.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.FlipboardActivity

class ViewHistoryActivity : FlipboardActivity() {
    /**
     * Obtained through ViewModelProvider, so it survives configuration changes and is the same
     * instance that getViewModel returns.
     */
    private val viewHistoryModel: ViewHistoryModel by lazy {
        ViewModelProvider(this).get(ViewHistoryModel::class.java)
    }
    private lateinit var viewHistoryPresenter: ViewHistoryPresenter

    companion object {

        /**
         * onCreate falls back to "unknown" when this extra is missing.
         */
        fun start(context: Context, navFrom: String) {
            var intent = Intent(context, ViewHistoryActivity::class.java)
            intent.putExtra("flipboard_nav_from", navFrom)
            context.startActivity(intent)
        }
    }

    fun getViewModel(): ViewHistoryModel = viewHistoryModel

    override fun getScreenName(): String = "view_history"

    override fun onBackPressed() {
        // While a search is active the press is swallowed and the activity stays open.
        if (!viewHistoryPresenter.isSearchActive()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"

        viewHistoryPresenter = ViewHistoryPresenter(
            this,
            ViewHistoryHelper.getViewHistorySection(this),
            viewHistoryModel,
            navFrom
        )
        setBottomSheetEnabled(true)
        // The presenter has to exist before this call, because its containerView is the layout.
        setContentView(viewHistoryPresenter.containerView)
        viewHistoryPresenter.onCreate(savedInstanceState)
        viewHistoryPresenter.setLoadingState(true, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewHistoryPresenter.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        viewHistoryPresenter.setLoadingState(false, true)
    }

    override fun onResume() {
        super.onResume()
        viewHistoryPresenter.setLoadingState(true, true)
    }
}
