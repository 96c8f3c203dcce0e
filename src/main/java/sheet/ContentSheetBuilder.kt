/*
 * Builds a vertical search box over a list of section results. Each search populates two parallel
 * lists: the sections that get picked and the titles that are shown.
 */
package sheet

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.schedulers.Schedulers
import res.R
import util.observeOnMain

/**
 * Builds the view for finding content: a search box and the sections found for what is typed.
 * Tapping a result hands its section to [onSectionPicked]. [initialQuery] is searched at once when
 * given; [focusSearch] puts the focus in the search box.
 */
class ContentSheetBuilder(
    private val activity: FlipboardActivity,
    private val initialQuery: String?,
    private val focusSearch: Boolean,
    private val onSectionPicked: (Section) -> Unit
) {
    /**
     * Kept index-aligned with the adapter's rows, so the position of a tapped row indexes the
     * section it shows.
     */
    private val sections = ArrayList<Section>()
    private val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1)

    fun build(): View {
        val searchBox = EditText(activity).apply {
            setSingleLine()
            setHint(R.string.search)
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            // The listener returns true for any editor action, consuming it, and searches whatever
            // text is in the box, even when it is empty.
            setOnEditorActionListener { view, _, _ ->
                search(view.text.toString())
                true
            }
        }
        val results = ListView(activity).apply {
            adapter = this@ContentSheetBuilder.adapter
            setOnItemClickListener { _, _, position, _ -> onSectionPicked(sections[position]) }
        }
        // The initial query both fills the box and starts a search before the view is returned.
        initialQuery?.let {
            searchBox.setText(it)
            search(it)
        }
        if (focusSearch) {
            searchBox.requestFocus()
        }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(searchBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(results, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    // A failed search leaves the previous results.
    private fun search(query: String) {
        // The request runs on the io scheduler, and the result is handled on the main thread,
        // where both lists are changed.
        FlipboardManager.instance.flapClient.api.searchSectionsMedium2(query, null)
            .subscribeOn(Schedulers.io())
            .observeOnMain()
            .subscribe({ result ->
                sections.clear()
                // Clearing both lists before refilling keeps their positions aligned.
                adapter.clear()
                result.stream?.flatMap { it.searchResultItems.orEmpty() }?.forEach { item ->
                    val remoteId = item.id ?: return@forEach
                    // A missing service falls back to "flipboard", and the row label falls back to
                    // the remote id.
                    sections += Section(remoteId, item.feedType, item.title, item.service ?: "flipboard", item.imageURL, false)
                    adapter.add(item.title ?: remoteId)
                }
            }, { })
    }
}
