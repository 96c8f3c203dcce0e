/*
 * Binds a condensed package header: title, linkified kicker, optional avatar, author name with a
 * verified badge, and a follow button. The bound header is stored, so the author row click set
 * once in init opens the link of whichever header was bound last. The follow button appears only
 * for a header with an author whose section the current user has but does not follow.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import app.startup.SectionActions
import app.startup.linkify
import util.RxUtils
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class PackageCondensedViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActions

) : BaseItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.package_header_condensed, parent, false)
) {

    /**
     * Set by bind; an author tap before the first bind throws because this field is lateinit.
     */
    private lateinit var packageHeader: CondensedFeedHeaderItem

    private val titleView: TextView = itemView.findViewById(R.id.package_header_condensed_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.package_header_condensed_description)
    private val authorView: TextView = itemView.findViewById(R.id.package_header_condensed_author)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_header_condensed_avatar)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_header_condensed_follow_button)
    private val authorContainer: LinearLayout = itemView.findViewById(R.id.package_header_condensed_author_container)

    init {
        authorContainer.setOnClickListener {
            packageHeader.link?.let { link ->
                actionHandler.openSectionLink(link, "package_author")
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        packageItem as CondensedFeedHeaderItem
        this.packageHeader = packageItem

        titleView.text = packageHeader.caption

        // A null kicker hides the description. Links inside it are drawn in the link text color
        // and open through the action handler.
        RxUtils.setTextOrGone(descriptionView, packageHeader.kicker?.let {
            val context = itemView.context
            it.linkify(null, RxUtils.getColorCompat(context, R.color.link_text),
                    clickHandler = { sectionLink -> actionHandler.openSectionLink(sectionLink) })
        })

        val avatarImage = packageHeader.backgroundImage
        // With no background image the avatar is hidden; otherwise the image loads with the
        // default avatar as its placeholder.
        if (avatarImage == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(itemView.context).placeholderResId(R.drawable.avatar_default)
                    .fromValidImage(avatarImage)
                    .intoMediaView(avatarView)
        }

        // A resource id of zero means no end drawable, which also clears a badge left from an
        // earlier bind of this holder.
        val verifiedDrawableId = if (packageHeader.isVerified) {
            R.drawable.ic_verified
        } else {
            0
        }
        authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedDrawableId, 0)

        authorView.text = packageHeader.link?.title

        // Null when there is no link or findSection returns nothing for the link's remote id.
        val user: Section? = packageHeader.link?.let {
            FlipboardManager.instance.currentUser.findSection(it.remoteId)
        }

        // If any condition fails, the button is hidden, so a reused holder does not keep an
        // earlier follow button.
        if (packageHeader.hasAuthor && user != null && !user.isFollowed) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.setSection(user)
            followButton.setFeedId(section.remoteId)
        } else {
            followButton.visibility = View.GONE
        }
    }
}
