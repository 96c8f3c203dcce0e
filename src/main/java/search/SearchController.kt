package search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import flipboard.activities.FlipboardActivity
import flipboard.gui.CardView
import res.LayoutIds
import res.ViewIds

/**
 * The search page of the bottom navigation: a query box, filled with [initialQuery] when given.
 */
class SearchController(activity: FlipboardActivity, parent: ViewGroup, initialQuery: String?) : CardView {
    override val view: View = LayoutInflater.from(activity).inflate(LayoutIds.search_page, parent, false)

    private val queryView: EditText = view.findViewById(ViewIds.search_page_query)

    init {
        initialQuery?.let { queryView.setText(it) }
    }

    /** The page was picked again: [pageTitle], when given, becomes the query. */
    fun onReselected(pageTitle: String?) {
        if (pageTitle != null) {
            queryView.setText(pageTitle)
        }
        queryView.requestFocus()
    }

    override fun setTitles(bigTitle: String?, littleTitle: String?) {
        bigTitle?.let { queryView.setText(it) }
    }

    override fun reset() {
        queryView.clearFocus()
    }
}
