/*
 * Shows a placeholder row in place of a hidden feed item. The message comes from the HiddenItem's
 * string resource, and tapping the manage-muted view starts the mute screen through the section
 * actions.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.startup.SectionActions
import flipboard.service.Section
import res.LayoutIds
import res.ViewIds

/**
 * A view holder shown in place of a hidden item in a feed.
 */
internal class HiddenItemViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : BaseItemViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutIds.package_hidden_item, parent, false)
) {
    private val messageText: TextView = itemView.findViewById(ViewIds.packageHiddenItemMessage)
    private val manageMutedView: View = itemView.findViewById(ViewIds.packageHiddenItemManageMutedSources)

    init {
        manageMutedView.setOnClickListener { v -> onManageMutedClicked(v) }
    }

    private fun onManageMutedClicked(v: View) {
        actionHandler.startMuteActivity()
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Unchecked cast: only HiddenItem instances may be bound here, and anything else throws.
        val hiddenItem = packageItem as HiddenItem
        val hiddenTextString = itemView.context.getString(hiddenItem.messageResId)
        // Line breaks become spaces so the message reads as one line.
        messageText.text = hiddenTextString.replace("\n", " ")
    }
}
