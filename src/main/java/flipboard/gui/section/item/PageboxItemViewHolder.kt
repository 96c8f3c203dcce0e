package flipboard.gui.section.item

import flipboard.model.SidebarGroup

/** An item view that shows a pagebox (a sidebar group placed between pages); the page hands it over. */
interface PageboxItemViewHolder : CarouselPage {
    fun setPagebox(pagebox: SidebarGroup?)
}
