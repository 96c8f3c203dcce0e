package app.feed

import androidx.recyclerview.widget.RecyclerView
import app.startup.SectionStateStore
import flipboard.service.Section
import java.util.WeakHashMap

/**
 * A feed view holder that does work once scrolling stops on it (FeedSectionView calls
 * [onScrollIdle] for every attached holder).
 */
interface ContentViewHolder<T> {
    fun onScrollIdle()
}

/** The view holders of the children [recyclerView] currently shows, top to bottom. */
fun viewHolders(recyclerView: RecyclerView): List<RecyclerView.ViewHolder> =
    (0 until recyclerView.childCount).map { recyclerView.getChildViewHolder(recyclerView.getChildAt(it)) }

private class FeedPositions {
    val savedPositions = HashMap<Section, String?>()
    var preselectedOpened = false
}

private val feedPositions = WeakHashMap<SectionStateStore, FeedPositions>()

private val SectionStateStore.feedState: FeedPositions
    get() = feedPositions.getOrPut(this) { FeedPositions() }

/** The id of the item each section's feed was last scrolled to, kept as long as the store lives. */
val SectionStateStore.savedPositions: MutableMap<Section, String?>
    get() = feedState.savedPositions

/** Set once a preselected first item was opened, so it opens only once per store. */
var SectionStateStore.preselectedOpened: Boolean
    get() = feedState.preselectedOpened
    set(value) {
        feedState.preselectedOpened = value
    }
