/*
 * Shows topics as selectable tags and keeps the chosen TopicInfo values in a set that binding and
 * clicks both use. Each bind restores a tag's selected state from that set and routes taps to
 * toggleSelection. That method applies the optional limit and reports to the listener after every
 * tap. The limit, the limit callback and first-item auto-selection are set through setters, which
 * only affect later binds and taps.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.model.TopicInfo
import res.LayoutIds

class TopicAdapter(private val listener: SelectionListener?) :
    ListAdapter<TopicInfo, TopicTagViewHolder>(TopicDiffCallback()) {

    interface SelectionListener {

        fun onSelectionChanged(selectedChoices: Set<TopicInfo>)
    }

    /**
     * The listener receives this same mutable set, not a copy.
     */
    val selectedChoices = mutableSetOf<TopicInfo>()
    /**
     * Keeps auto-selection to a single time even though position 0 gets bound again.
     */
    private var firstItemSelected = false
    private var autoSelectFirst = false
    private var maxChoices: Int? = null
    private var onLimitReached: ((previousValue: String) -> Unit)? = null

    // Selecting beyond the limit reports the first chosen title instead of selecting.
    private fun toggleSelection(holder: TopicTagViewHolder, item: TopicInfo) {
        // This is the size the set would have if the tapped tag were added.
        val count = selectedChoices.count() + 1
        // The check reads the tag view's selected state, so deselecting a tag always passes. For
        // example, with a max of 2 and two topics chosen, tapping a third makes count 3, which is
        // greater than 2, so the tap is rejected.
        if (maxChoices != null
            && !holder.topicTagView.isSelected
            && count > maxChoices!!
        ) {
            onLimitReached?.invoke(selectedChoices.first().title)
        } else {
            if (item in selectedChoices) {
                selectedChoices.remove(item)
                holder.topicTagView.isSelected = false
            } else {
                selectedChoices.add(item)
                holder.topicTagView.isSelected = true
            }
        }
        // The listener is called even when the limit rejected the tap and the set did not change.
        listener?.onSelectionChanged(selectedChoices)
    }

    override fun onBindViewHolder(holder: TopicTagViewHolder, position: Int) {
        val item = getItem(position)
        holder.topicTagView.setTopicText(item.title)
        // A recycled holder keeps its old selected state, so it is reset from the set on each
        // bind.
        holder.topicTagView.isSelected = item in selectedChoices
        holder.topicTagView.setOnClickListener { toggleSelection(holder, item) }

        // Auto-selection goes through toggleSelection, so it also checks the limit and notifies
        // the listener.
        if (autoSelectFirst && !firstItemSelected && position == 0) {
            firstItemSelected = true
            toggleSelection(holder, item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicTagViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(LayoutIds.topic_tag_view, parent, false) as TopicTagView
        return TopicTagViewHolder(view)
    }

    fun setMaxChoices(max: Int?) {
        maxChoices = max
    }

    fun setOnLimitReached(onLimitReached: ((previousValue: String) -> Unit)?) {
        this.onLimitReached = onLimitReached
    }

    fun setAutoSelectFirst(autoSelectFirst: Boolean) {
        this.autoSelectFirst = autoSelectFirst
    }
}
