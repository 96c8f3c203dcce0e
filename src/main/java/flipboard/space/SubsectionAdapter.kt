/*
 * Holds the subsection list and the selected index, where -1 means none. setSubsections replaces
 * both and rebinds all items, and setShowUnderline switches the view type and rebinds. Each view
 * holder gets onPositionSelected as its click callback, which moves the selection, rebinds the
 * previously selected row and calls the listener.
 */
package flipboard.space

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink

internal class SubsectionAdapter : RecyclerView.Adapter<SubsectionViewHolder>() {

    /**
     * Returns the backing list itself, so callers see later replacements.
     */
    fun getSubsections(): List<ValidSectionLink> {
        return _subsections
    }

    private var selectedIndex = -1

    private val _subsections = mutableListOf<ValidSectionLink>()
    private var onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null
    private var showUnderline = true

    override fun getItemCount(): Int {
        return _subsections.size
    }

    override fun getItemViewType(position: Int): Int {
        // Separate view types keep holders built with the other underline setting from being
        // reused.
        return if (showUnderline) 1 else 0
    }

    override fun onBindViewHolder(holder: SubsectionViewHolder, position: Int) {
        holder.bind(_subsections[position], position == selectedIndex)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubsectionViewHolder {
        // The holder captures showUnderline at creation, which is why the view type tracks it.
        return SubsectionViewHolder(parent, showUnderline, ::onPositionSelected)
    }

    fun setShowUnderline(showUnderline: Boolean) {
        this.showUnderline = showUnderline
        notifyDataSetChanged()
    }

    fun setSubsections(
        newSubsectionsList: List<ValidSectionLink>,
        index: Int,
        onSubsectionSelected: (ValidSectionLink) -> Unit
    ) {
        this.onSubsectionSelected = onSubsectionSelected
        // The index is not checked against the list. -1, as set when no remote id matched, leaves
        // every row unselected.
        selectedIndex = index
        _subsections.clear()
        _subsections.addAll(newSubsectionsList)
        notifyDataSetChanged()
    }

    // The newly selected holder updates itself on click; only the previous one needs a rebind.
    private fun onPositionSelected(index: Int) {
        val previousIndex = selectedIndex
        // Clicking the row that is already selected does nothing, and the listener is not called
        // again.
        if (previousIndex != index) {
            selectedIndex = index
            if (previousIndex != -1) {
                notifyItemChanged(previousIndex)
            }
            onSubsectionSelected?.invoke(_subsections[index])
        }
    }

}
