/*
 * Wraps a loading-failure view whose title and subtitle switch between offline and online text
 * each time bind runs, and whose action button forwards clicks to the handler given at
 * construction; bind shows the view and hide removes it from layout.
 */
package flipboard.gui.board

import android.view.View
import android.widget.TextView
import flipboard.gui.lazyStringForView
import flipboard.service.FlipboardManager
import res.StringIds
import res.ViewIds

class LoadingFailedViewHolder(
    private val itemView: View,
    onActionClick: (View) -> Unit
) {
    private val offlineTitle: String by itemView.lazyStringForView(StringIds.loading_failed_offline_title)
    private val offlineSubtitle: String by itemView.lazyStringForView(StringIds.loading_failed_offline_subtitle)
    private val onlineTitle: String by itemView.lazyStringForView(StringIds.loading_failed_online_title)
    private val onlineSubtitle: String by itemView.lazyStringForView(StringIds.loading_failed_online_subtitle)

    private val titleView: TextView = itemView.findViewById(ViewIds.loading_failed_title)
    private val subtitleView: TextView = itemView.findViewById(ViewIds.loading_failed_subtitle)
    /**
     * The click handler is attached once in init, so every later bind and hide keeps the same
     * handler.
     */
    private val actionButton = itemView.findViewById(ViewIds.loading_failed_action_button) as View

    init {
        actionButton.setOnClickListener(onActionClick)
    }

    fun hide() {
        itemView.visibility = View.GONE
    }

    fun bind() {
        // Connectivity is read on every bind, so binding again after it changes picks the matching
        // text.
        if (FlipboardManager.instance.networkManager.isOnline) {
            titleView.text = onlineTitle
            subtitleView.text = onlineSubtitle
        } else {
            titleView.text = offlineTitle
            subtitleView.text = offlineSubtitle
        }
        // Shown only after both texts are set; hide uses GONE, so the hidden view takes no layout
        // space.
        itemView.visibility = View.VISIBLE
    }
}
