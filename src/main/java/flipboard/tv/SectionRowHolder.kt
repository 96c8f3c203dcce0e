/*
 * Binds a SectionRowItem into one row that shows the link's avatar and title and a follow button.
 * bind looks up or creates the current user's section from the link's remote id and title and
 * hands it to the follow button. A tap elsewhere on the row reports the stored link to the event
 * handler.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import res.LayoutIds
import res.ViewIds

internal class SectionRowHolder(parent: ViewGroup, eventHandler: HomeView.EventHandler) :
    RowViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.SECTION_ROW, parent, false)) {

    private lateinit var sectionRowItem: SectionRowItem

    private val avatar: FLMediaView = itemView.findViewById(ViewIds.SECTION_ROW_AVATAR)
    private val title: TextView = itemView.findViewById(ViewIds.SECTION_ROW_TITLE)
    private val followButton: FollowButton = itemView.findViewById(ViewIds.SECTION_ROW_FOLLOW_BUTTON)


    init {
        followButton.setFollowingButtonCentered(true)
        // Reads sectionRowItem at tap time, so the row must be bound before it is clicked.
        itemView.setOnClickListener { eventHandler.onSectionLinkClicked(sectionRowItem.sectionLink) }
    }

    override fun bind(item: RowItem) {
        sectionRowItem = item as SectionRowItem

        val image = sectionRowItem.sectionLink.image
        // With no image, the avatar is removed from the layout; otherwise it is loaded at original
        // size.
        if (image == null) {
            avatar.visibility = View.GONE
        } else {
            avatar.visibility = View.VISIBLE
            ImageLoader
                .createRequestFactory(itemView.context)
                .resizeToOriginal()
                .fromValidImage(image)
                .intoMediaView(avatar)
        }

        val sectionTitle = sectionRowItem.sectionLink.title
        title.text = sectionTitle

        val section = FlipboardManager.instance.currentUser.getOrCreateSectionFromParts(
            sectionRowItem.sectionLink.remoteId,
            null,
            sectionTitle,
            null,
            null,
            false
        )

        followButton.from = "flipboard_tv_home"
        followButton.setSection(section)
    }
}
