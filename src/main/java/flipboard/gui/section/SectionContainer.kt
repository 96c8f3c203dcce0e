package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.gui.section.item.SectionViewHolder
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate

/**
 * The backdrop of a section page's items: it draws the separator lines between the item areas of
 * the page's template, along the edges of the item views (which are its siblings, laid out in the
 * same coordinates). Full bleed pages get no separators.
 */
class SectionContainer(context: Context) : View(context) {
    private var template: SectionPageTemplate? = null
    private var viewHolders: List<SectionViewHolder> = emptyList()
    private var fullBleed = false
    private var landscape = false
    private val paint = Paint().apply {
        color = 0x1f000000
        strokeWidth = context.resources.displayMetrics.density
    }

    init {
        setWillNotDraw(false)
    }

    fun layoutItems(template: SectionPageTemplate, items: List<FeedItem>, viewHolders: List<SectionViewHolder>, fullBleed: Boolean) {
        this.template = template
        this.viewHolders = viewHolders.toList()
        this.fullBleed = fullBleed
        invalidate()
    }

    fun setSubViewsOrientation(landscape: Boolean) {
        if (this.landscape != landscape) {
            this.landscape = landscape
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val areas = template?.getAreas(landscape) ?: return
        if (fullBleed) {
            return
        }
        for ((i, holder) in viewHolders.withIndex()) {
            val area = areas.getOrNull(i) ?: break
            val view = holder.view
            if (view.visibility != VISIBLE) {
                continue
            }
            // Lines go on the leading edges only, so two neighbours share one line.
            if (area.getX(landscape) > 0f) {
                canvas.drawLine(view.left.toFloat(), view.top.toFloat(), view.left.toFloat(), view.bottom.toFloat(), paint)
            }
            if (area.getY(landscape) > 0f) {
                canvas.drawLine(view.left.toFloat(), view.top.toFloat(), view.right.toFloat(), view.top.toFloat(), paint)
            }
        }
    }
}
