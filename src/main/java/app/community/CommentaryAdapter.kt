/*
 * Shows a list of commentary authors, each row with a name, a description, an avatar and an
 * optional follow button. Commentaries only accumulate: each `addCommentaries` call appends to the
 * list and redraws every row. Binding the last row calls the bottom-reached callback, so the
 * caller can fetch the next page and append it. The tab string picks the accent colour that is
 * passed to every avatar. Each row gets a follow button and a tap-to-open action only when its
 * author has a section link.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import res.ColorIds
import res.DimenRes
import res.LayoutIds
import res.ViewIds
import util.getColorCompat
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindHolderView
import flipboard.gui.lazyDimensionForHolder
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.service.Section

class CommentaryAdapter(
    private val activity: FlipboardActivity,
    private val tabString: String,
    private val parentSection: Section,
) : RecyclerView.Adapter<CommentaryAdapter.CommentaryViewHolder>() {

    /**
     * The list is replaced by a new concatenated list on each add and never shrinks.
     */
    private var commentaries: List<Commentary> = emptyList()
    private var onBottomReached: (() -> Unit)? = null

    override fun getItemCount(): Int = commentaries.size

    /**
     * Appends rather than replaces, so passing the same commentaries twice keeps both copies.
     * `notifyDataSetChanged` rebinds every visible row, which can fire the bottom-reached callback
     * again.
     */
    fun addCommentaries(contributorList: List<Commentary>) {
        commentaries += contributorList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: CommentaryViewHolder, position: Int) {
        // Only the exact string "experts" gets the experts accent; any other tab string gets the
        // members accent.
        holder.bind(commentaries[position], activity.getColorCompat(
            if (tabString == "experts") ColorIds.experts_accent else ColorIds.members_accent
        ))
        // Fires on every bind of the last position, including rebinds. With 20 items, binding
        // position 19 invokes it. An empty list binds no rows, so it never fires.
        if (position == commentaries.size - 1) {
            onBottomReached?.invoke()
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CommentaryViewHolder =
        CommentaryViewHolder(
            parent,
            parentSection
        )

    /**
     * Passing null stops the bottom-reached notifications.
     */
    fun setOnBottomReachedListener(listener: (() -> Unit)?) {
        onBottomReached = listener
    }

    /**
     * The row layout is inflated against the parent for its layout params but not attached,
     * because `RecyclerView` attaches holder views itself.
     */
    class CommentaryViewHolder(
        parent: ViewGroup,
        private val section: Section
    ) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            LayoutIds.commentary_item,
            parent, false
        )
    ) {
        private val titleTextView: TextView by bindHolderView(ViewIds.commentary_item_title)
        private val subtitleTextView: TextView by bindHolderView(ViewIds.commentary_item_subtitle)
        private val avatarImageView: FLMediaView by bindHolderView(ViewIds.commentary_item_avatar)
        private val followButton: FollowButton by bindHolderView(ViewIds.commentary_item_follow_button)
        /**
         * Dimensions are resolved lazily on first use and then cached for this holder.
         */
        private val avatarWidth: Int by lazyDimensionForHolder(DimenRes.avatar_width)
        private val avatarHeight: Int by lazyDimensionForHolder(DimenRes.avatar_height)

        fun bind(commentary: Commentary, color: Int) {
            titleTextView.text = commentary.authorDisplayName
            subtitleTextView.text = commentary.authorDescription
            // The best-fit URL is requested with the avatar width for both sides; a missing author
            // image passes a null URL.
            AvatarDrawables.loadAvatar(
                itemView.context, null,
                commentary.authorImage?.getBestFitUrl(avatarWidth, avatarWidth),
                avatarImageView, avatarWidth, avatarHeight, color
            )
            // Holders are recycled, so both branches set the button visibility and the click
            // listener. Otherwise a row without a link would keep a previous author's button and
            // handler.
            commentary.findAuthorSectionLink()?.let { sectionLink ->
                followButton.visibility = View.VISIBLE
                followButton.from = "group_member_list"
                // One `Section` is built per bind from the link and is shared by the follow button
                // and the row click.
                val newSection = Section(sectionLink)
                followButton.setSection(newSection)
                // The feed id is the parent section's remote id, not the author's.
                followButton.setFeedId(section.remoteId)
                itemView.setOnClickListener {
                    SectionLauncher.fromSection(newSection)
                        .open(itemView.context, "group_member_list")
                }
            } ?: run {
                followButton.visibility = View.GONE
                itemView.setOnClickListener(null)
            }
        }
    }
}
