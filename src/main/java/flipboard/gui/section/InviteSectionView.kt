/*
 * Builds a section page for an invite. The superclass receives a placeholder loading group with a
 * synthetic item, and the init block then adds a cover view bound to the section and invite as its
 * only item holder, marking the page as a magazine cover.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import app.sectioncover.SectionCoverView
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.service.Section

@SuppressLint("ViewConstructor")
class InviteSectionView(
        context: Context,
        val invite: Invite,
        section: Section,
        searchSection: Section?,
        navFrom: String
    ) : SectionPage(
        context = context,
        group = Group(null, SectionPageTemplates.backupTemplate, FeedItem("synthetic-client-unknown-item-type"), Group.GroupType.LOADING),
        section = section,
        parentSection = searchSection,
        pageListener = null,
        navFrom = navFrom
) {
    init {
        val cover = SectionCoverView(context)
        cover.bindInvite(section, invite)

        val item = SectionCoverItem(cover)
        addItemViewHolder(item)
        setMagazineCoverPage(true)
    }

    /**
     * Left empty so this page never draws the score debug overlay.
     */
    override fun drawScoreDebug(canvas: Canvas, textPaint: Paint) {}
}
