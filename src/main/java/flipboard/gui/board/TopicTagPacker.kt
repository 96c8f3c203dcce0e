/*
 * Packs topic titles into rows that fit the width a TopicRowView allows for tags, measuring each
 * title with one reused tag view. addTopics packs greedily in order and appends to the stored
 * rows, so repeated calls add rows rather than replace them. rows then returns those rows, a
 * single loading placeholder, or nothing, depending on displayMode.
 */
package flipboard.gui.board

import android.content.Context
import android.view.View
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo

internal class TopicTagPacker(context: Context, private val maxTopicsPerRow: Int) {
    private val layoutProvider: TopicRowView = TopicRowView(context, maxTopicsPerRow)
    /**
     * The row layout's first tag view is reused only to measure titles.
     */
    private val measureTag: TopicTagView = layoutProvider.topicTagViews[0] as TopicTagView
    private val loadingRows: List<TopicRow.LoadingRow> = listOf(TopicRow.LoadingRow())
    private val topicRows: MutableList<TopicRow> = ArrayList()

    enum class DisplayMode {
        TOPICS_LIST,
        LOADING,
        HIDE_ALL
    }

    var displayMode: DisplayMode = DisplayMode.TOPICS_LIST
        set(displayMode) {
            field = displayMode
        }

    /**
     * Fills one row in order, stopping at the per-row count cap or at the first topic that would
     * overflow the width. Placed topics leave the remaining list; a topic wider than a whole row
     * is removed too but never placed, so it is dropped.
     */
    private fun packRow(remainingTopics: MutableList<TopicInfo>): TopicRow.TopicRowGroup {
        val row = TopicRow.TopicRowGroup(maxTopicsPerRow)
        val topicsFitInRow: MutableList<TopicInfo> = ArrayList()
        for (topicInfo in remainingTopics) {
            if (row.topics.size >= maxTopicsPerRow) {
                break
            }
            measureTag.setTopicText(topicInfo.title)
            measureTag.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val topicTagViewWidth = MarginViewGroup.getWidthWithMargins(measureTag)
            if (topicTagViewWidth > layoutProvider.totalAvailableWidthForTopicTagViews) {
                topicsFitInRow.add(topicInfo)
                continue
            }

            val newRequiredWidth = row.usedWidth + topicTagViewWidth
            // E.g. width 300 with tags 120, 150, 80: the first two use 270, the third would make
            // 350, so it stays for the next row.
            if (newRequiredWidth > layoutProvider.totalAvailableWidthForTopicTagViews) {
                break
            }

            topicsFitInRow.add(topicInfo)
            row.topics.add(topicInfo)
            row.usedWidth = newRequiredWidth
        }
        remainingTopics.removeAll(topicsFitInRow)
        return row
    }

    fun addTopics(topics: List<TopicInfo>) {
        val remainingTopics = topics.toMutableList()
        while (!remainingTopics.isEmpty()) {
            val row = packRow(remainingTopics)
            // A pass that only dropped oversized topics yields an empty row, which is not stored.
            if (!row.topics.isEmpty()) topicRows.add(row)
        }
    }

    val rows: List<TopicRow>
        get() = when (displayMode) {
            DisplayMode.HIDE_ALL -> emptyList()
            DisplayMode.LOADING -> loadingRows
            else -> topicRows
        }

    internal abstract class TopicRow private constructor(val maxTopics: Int) {
        class LoadingRow : TopicRow(1)
        class TopicRowGroup(capacity: Int) : TopicRow(0) {
            val topics: MutableList<TopicInfo> = ArrayList(capacity)
            var usedWidth = 0
        }

        companion object EMPTY
    }
}
