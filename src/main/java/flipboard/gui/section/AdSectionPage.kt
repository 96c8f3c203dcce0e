/*
 * Shows an ad as a section page: it passes null as the superclass's fifth argument, hides the
 * header view, marks itself an image page and draws no score debug text.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import flipboard.model.Ad
import flipboard.service.Section

class AdSectionPage(context: Context, sectionGroup: Group, section: Section, tocSection: Section?, navFrom: String, val ad: Ad)
    : SectionPage(context, sectionGroup, section, tocSection, null, navFrom) {

    init {
        headerView?.visibility = View.GONE
        setImagePage(true)
    }

    override fun drawScoreDebug(canvas: Canvas, textPaint: Paint) {
        // Don't show any score debug text
    }
}
