package app.sectioncover

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import coremagazine.CoreMagazineRepository
import flipboard.model.Invite
import flipboard.service.Section

/** The cover page of a section in the flip pager. */
class SectionCoverView(context: Context) : FrameLayout(context) {

    val view: View
        get() = this

    /** Entry point of the application graph: the magazine client the cover's subscribe action uses. */
    interface SubscribeClientProvider {
        fun getSubscribeClient(): CoreMagazineRepository
    }

    /** Shows the cover of an invite to contribute to [section]: the invited magazine's title. */
    fun bindInvite(section: Section, invite: Invite) {
        removeAllViews()
        addView(android.widget.TextView(context).apply {
            text = invite.title ?: section.title
            gravity = android.view.Gravity.CENTER
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
