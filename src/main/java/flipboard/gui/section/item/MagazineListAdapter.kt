/*
 * Shows a fixed list of section items as carousel cards, one holder per entry, each created for
 * the given section and bound to that entry's feed item with the shared action handler. The list
 * is only read, so any change to it needs an explicit notify call.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.startup.SectionActions
import app.feed.CarouselItemViewHolder
import app.feed.SectionItem
import flipboard.service.Section

class MagazineListAdapter(
    private val section: Section,
    private val actionHandler: SectionActions,
    private val magazineList: List<SectionItem>
) : RecyclerView.Adapter<CarouselItemViewHolder>() {
    override fun getItemCount(): Int = magazineList.size

    override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
        holder.bindFeedItem(magazineList[position].item, actionHandler, false, "pagebox")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CarouselItemViewHolder.create(section, parent)
}
