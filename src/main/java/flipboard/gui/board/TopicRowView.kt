package flipboard.gui.board

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import res.LayoutIds

/**
 * One row of the topic picker: [maxTopicsPerRow] topic tag views side by side.
 */
class TopicRowView(context: Context, maxTopicsPerRow: Int) : LinearLayout(context) {
    /** The row's tag views, left to right; there is always at least one. */
    val topicTagViews: List<View>

    /** The width the tag views may take together: the screen width less the row's padding. */
    val totalAvailableWidthForTopicTagViews: Int
        get() = resources.displayMetrics.widthPixels - paddingLeft - paddingRight

    init {
        orientation = HORIZONTAL
        val inflater = LayoutInflater.from(context)
        topicTagViews = (0 until maxOf(1, maxTopicsPerRow)).map {
            inflater.inflate(LayoutIds.topic_tag_view, this, false).also { addView(it) }
        }
    }
}
