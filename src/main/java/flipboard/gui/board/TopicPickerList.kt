package flipboard.gui.board

import androidx.recyclerview.widget.RecyclerView
import flipboard.model.TopicInfo

/**
 * The rows a [TopicPickerCloud] shows, built from its groups of topics and magazines. Topics are
 * laid out TOPICS_PER_ROW to a row and magazines one tile each; a group shows at most topicsTotal
 * topics and tileThreshold magazines until its "more" row is expanded. Search results, when set,
 * replace the groups. The selection is kept by topic id across rebuilds.
 */
class TopicPickerList(
    private val adapter: RecyclerView.Adapter<*>,
    private val topicsTotal: Int,
    private val itemRowResId: Int,
    private val tileThreshold: Int,
    topicCategoryHeader: String?,
    magazineCategoryHeader: String?
) {
    enum class TabDisplayMode { ALL, MORE_TO_FOLLOW_ONLY, FOLLOWING_ONLY }

    /** A row; [type] is the adapter view type: 0 topic row, 1 header, 2 magazine tile, 3 "more" toggle. */
    abstract class Row(val type: Int)

    class TopicRow(private val topics: List<TopicInfo>) : Row(0) {
        fun topics(): List<TopicInfo> = topics
    }

    class HeaderRow(private val title: String) : Row(1) {
        fun title(): String = title
    }

    class MagazineTile(private val topicInfo: TopicInfo) : Row(2) {
        fun topicInfo(): TopicInfo = topicInfo
    }

    /** Expands or collapses the topics ("topic") or magazines ("magazine") of [group]; [count] is how many are hidden. */
    class MoreToggleRow(private val category: String, private val group: BoardDraft, private val count: Int, private val expanded: Boolean) : Row(3) {
        fun category(): String = category
        fun group(): BoardDraft = group
        fun count(): Int = count
        fun hasCount(): Boolean = count > 0
        fun isExpanded(): Boolean = expanded
    }

    private val mainGroup = BoardDraft(topicCategoryHeader, magazineCategoryHeader)
    private val groups = mutableListOf(mainGroup)
    private val selected = LinkedHashMap<String, TopicInfo>()
    private var mode = TabDisplayMode.ALL
    private var searchResults: List<TopicInfo>? = null
    private var searchHeader: String? = null
    private var searchFooter: String? = null
    private var rows: List<Row> = emptyList()

    fun items(): List<Row> = rows

    fun selectedTopics(): Map<String, TopicInfo> = selected

    /** Flips the selection of [topic] and returns whether it is selected now. */
    fun toggleSelection(topic: TopicInfo): Boolean {
        val removed = selected.remove(topic.remoteid)
        return if (removed != null) {
            removed.isSelected = false
            topic.isSelected = false
            false
        } else {
            selected[topic.remoteid] = topic
            true
        }
    }

    fun setTopicsAndMagazines(topics: List<TopicInfo>, magazines: List<TopicInfo>) {
        mainGroup.topics.clear()
        mainGroup.topics.addAll(topics)
        setMagazines(magazines)
    }

    fun setMagazines(magazines: List<TopicInfo>) {
        mainGroup.magazines.clear()
        mainGroup.magazines.addAll(magazines)
        refresh()
    }

    fun setPickerGroup(group: BoardDraft) {
        groups.add(group)
        refresh()
    }

    fun setSearchResults(results: List<TopicInfo>, searchText: String?, headerText: String?) {
        searchResults = results
        searchHeader = searchText
        searchFooter = headerText
        refresh()
    }

    /** Leaves search results and filtering, showing every group again. */
    fun reset() {
        searchResults = null
        searchHeader = null
        searchFooter = null
        mode = TabDisplayMode.ALL
        refresh()
    }

    fun showMoreToFollowOnly() {
        mode = TabDisplayMode.MORE_TO_FOLLOW_ONLY
        refresh()
    }

    fun showFollowingOnly() {
        mode = TabDisplayMode.FOLLOWING_ONLY
        refresh()
    }

    fun toggleTopicsExpanded(group: BoardDraft) {
        group.isExpanded = !group.isExpanded
        refresh()
    }

    fun toggleMagazinesExpanded(group: BoardDraft) {
        group.isVisible = !group.isVisible
        refresh()
    }

    /** Rebuilds the rows and tells the adapter. */
    fun refresh() {
        val newRows = mutableListOf<Row>()
        val results = searchResults
        if (results != null) {
            searchHeader?.let { newRows.add(HeaderRow(it)) }
            addTopicRows(newRows, results.filter(::isShown))
            searchFooter?.let { newRows.add(HeaderRow(it)) }
        } else {
            for (group in groups) {
                val topics = group.topics.filter(::isShown)
                if (topics.isNotEmpty()) {
                    group.title?.let { newRows.add(HeaderRow(it)) }
                    addTopicRows(newRows, if (group.isExpanded) topics else topics.take(topicsTotal))
                    if (topics.size > topicsTotal) {
                        newRows.add(MoreToggleRow("topic", group, topics.size - topicsTotal, group.isExpanded))
                    }
                }
                val magazines = group.magazines.filter(::isShown)
                if (magazines.isNotEmpty()) {
                    group.description?.let { newRows.add(HeaderRow(it)) }
                    (if (group.isVisible) magazines else magazines.take(tileThreshold)).forEach { newRows.add(MagazineTile(it)) }
                    if (magazines.size > tileThreshold) {
                        newRows.add(MoreToggleRow("magazine", group, magazines.size - tileThreshold, group.isVisible))
                    }
                }
            }
        }
        rows = newRows
        adapter.notifyDataSetChanged()
    }

    private fun addTopicRows(rows: MutableList<Row>, topics: List<TopicInfo>) {
        topics.forEach { if (it.isSelected) selected[it.remoteid] = it else it.isSelected = selected.containsKey(it.remoteid) }
        topics.chunked(TOPICS_PER_ROW).forEach { rows.add(TopicRow(it)) }
    }

    private fun isShown(topic: TopicInfo): Boolean {
        val isSelected = selected.containsKey(topic.remoteid) || topic.isSelected
        return when (mode) {
            TabDisplayMode.ALL -> true
            TabDisplayMode.MORE_TO_FOLLOW_ONLY -> !isSelected
            TabDisplayMode.FOLLOWING_ONLY -> isSelected
        }
    }

    companion object {
        /** A topic row holds up to four topic tags (topicTag1..topicTag4). */
        const val TOPICS_PER_ROW = 4
    }
}
