package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section

/** A prompt pagebox (create an account, add a service, find friends, complete the profile): shows its title. */
class PageboxPromptView(context: Context) : TextView(context), PageboxItemViewHolder {
    private var feedItem: FeedItem? = null

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
    }

    override fun setPagebox(pagebox: SidebarGroup?) {
        text = pagebox?.title
    }
}
