/*
 * Builds the history screen's views in code and ties them to a ViewHistoryModel. Typing in the
 * search field stores the text in the model and calls load. The lists the model posts to items
 * reach the observer registered in onCreate, which hands each one to the HistoryAdapter. onCreate
 * must run before any rows or search reloads appear, and onDestroy detaches the observer again.
 * The clear button empties both the adapter and the model once the clear dialog calls back.
 */
package flipboard.history

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.paging.PagingData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.startup.SectionActions
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * The history screen: a search field, a clear button and the list of viewed items, newest first.
 */
class ViewHistoryPresenter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val model: ViewHistoryModel,
    private val navFrom: String
) {
    private val layoutManager = LinearLayoutManager(activity)
    private val recyclerView = RecyclerView(activity)
    private val searchField = EditText(activity)
    private val clearButton = Button(activity)
    /**
     * Assigned in init rather than inline because the SectionActions it is built with takes
     * recyclerView, which must already exist.
     */
    private val adapter: HistoryAdapter

    val containerView: View

    init {
        adapter = HistoryAdapter(
            SectionActions(activity, null, section, null, null, null, recyclerView, null, navFrom, null),
            layoutManager,
            section
        )
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        searchField.setHint(R.string.search)
        searchField.setSingleLine()
        clearButton.setText(R.string.clear_button)
        clearButton.setOnClickListener {
            ViewHistoryHelper.showClearDialog(activity, ViewHistoryDatabase.getInstance()) {
                // The callback empties the adapter and also resets items. A later observer then
                // gets an empty list instead of the old rows. The value is set directly because
                // the click runs on the main thread.
                adapter.submitData(activity.lifecycle, PagingData.empty())
                model.items.value = emptyList()
            }
        }
        val topBar = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Width 0 with weight 1 lets the search field take all the width the button leaves.
            addView(searchField, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(clearButton)
        }
        containerView = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(topBar)
            // Height 0 with weight 1 makes the list fill everything below the top bar.
            addView(recyclerView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    fun onCreate(savedInstanceState: Bundle?) {
        // The saved text is restored before the watcher is added, so restoring it doesn't trigger
        // a second load.
        searchField.setText(model.searchText)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Empty text becomes null, which isSearchActive reads as "not searching". Blank
                // text such as "  " stays non-null, but load still treats it as no search and
                // loads all rows.
                model.searchText = s?.toString()?.takeIf { it.isNotEmpty() }
                model.load()
            }
        })
        // Each posted list replaces the adapter's data as a whole. Because the activity is the
        // owner, delivery happens only while it is started.
        model.items.observe(activity) { adapter.submitData(activity.lifecycle, PagingData.from(it)) }
    }

    fun onDestroy() {
        // This removes every observer of items owned by the activity, not only the one added in
        // onCreate.
        model.items.removeObservers(activity)
    }

    /**
     * Reloads the rows when [loading] turns on; [refresh] false keeps the rows already shown.
     */
    fun setLoadingState(loading: Boolean, refresh: Boolean) {
        // With refresh false, nothing is reloaded and the current rows stay.
        if (loading && refresh) {
            model.load()
        }
    }

    /**
     * True while a search is open; the search is then closed, so the next back leaves the screen.
     */
    fun isSearchActive(): Boolean {
        if (model.searchText == null) return false
        // Clearing the field fires the watcher, which sets searchText to null and reloads all
        // rows, so the next call returns false. Before onCreate has added the watcher, searchText
        // stays as it was.
        searchField.setText("")
        return true
    }
}
