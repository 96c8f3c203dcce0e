package flipboard.history

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import flipboard.service.FlipboardManager

/**
 * Holds the rows shown on the history screen and the search text, across configuration changes.
 */
class ViewHistoryModel : ViewModel() {
    val items = MutableLiveData<List<ViewHistoryEntity>>(emptyList())

    /** The search text, or null when not searching. */
    var searchText: String? = null

    /** Reads the rows (all, or those matching [searchText]) off the main thread and posts them to [items]. */
    fun load(database: ViewHistoryDatabase = ViewHistoryDatabase.getInstance()) {
        val text = searchText
        FlipboardManager.instance.subscribeFunctionIo {
            val dao = database.getViewHistoryDao()
            items.postValue(if (text.isNullOrBlank()) dao.getAll() else dao.search(text))
        }
    }
}
