/*
 * Shows a table of contents with all options as the whole screen, keeping its query, category,
 * filter and sort state in a ViewModel so that state survives configuration changes. start
 * launches the activity with an "extra_nav_from" extra, which onCreate passes to toc.enter,
 * falling back to "unknown". Both viewModel and toc are lazy, and toc reads viewModel, so the
 * model is fetched when the view is first built.
 */
package flipboard.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.get
import app.tile.TableOfContents
import flipboard.activities.ActivityState
import flipboard.activities.FlipboardActivity
import res.DrawableIds
import util.RxUtils

class FlipboardTvTocActivity : FlipboardActivity() {
    private val viewModel by lazy {
        ViewModelProvider(this).get<TocViewModel>()
    }

    class TocViewModel : ActivityState(), TableOfContents.TocState {
        /**
         * Defaults are an empty query, all categories, no filter and the user-defined order.
         */
        override var query: CharSequence = ""
        override var category: TableOfContents.TocCategory = TableOfContents.TocCategory.ALL
        override var isFiltered: Boolean = false
        override var sortOrder: TableOfContents.SortOrder = TableOfContents.SortOrder.USER_DEFINED
    }

    /**
     * Returns the same lazily obtained instance the TOC uses, so the superclass and the TOC share
     * one state object.
     */
    override fun createViewModel(): TocViewModel = viewModel

    val toc by lazy {
        // The standalone TOC shows every option; it has no close button of its own (back closes it).
        TableOfContents(
            flipboardActivity = this,
            model = viewModel,
            fullOptions = true,
            overflowIcon = RxUtils.getDrawable(this, DrawableIds.TOC_ICON),
            navFrom = "flipboard_tv_toc"
        )
    }

    override fun getScreenName(): String = "flipboard_tv_toc"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first access to toc.view here is what builds the TableOfContents.
        setContentView(toc.view)
        toc.enter(null, intent.getStringExtra("extra_nav_from") ?: "unknown")
    }

    companion object {
        fun start(context: Context, navFrom: String) {
            context.startActivity(
                Intent(
                    context,
                    FlipboardTvTocActivity::class.java
                ).apply {
                    putExtra("extra_nav_from", navFrom)
                }
            )
        }
    }
}
