package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedSectionLink

/** A pagebox shown as a grid: its title, then the sections it links, two a row. */
class PageboxGrid(context: Context, attrs: AttributeSet?) : PageboxList(context, attrs) {
    override fun addLinks(links: List<FeedSectionLink>) {
        links.chunked(2).forEach { row ->
            addView(LinearLayout(context).apply {
                row.forEach { link -> addView(TextView(context).apply { text = link.title }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
            })
        }
    }
}
