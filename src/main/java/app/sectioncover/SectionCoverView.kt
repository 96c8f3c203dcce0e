package app.sectioncover

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import coremagazine.CoreMagazineRepository

/** The cover page of a section in the flip pager. */
class SectionCoverView(context: Context) : FrameLayout(context) {

    val view: View
        get() = this

    /** Entry point of the application graph: the magazine client the cover's subscribe action uses. */
    interface SubscribeClientProvider {
        fun getSubscribeClient(): CoreMagazineRepository
    }
}
