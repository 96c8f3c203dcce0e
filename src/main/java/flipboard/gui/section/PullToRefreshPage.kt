/*
 * Shows a pull-to-refresh hint: an arrow and a label that switch between two string ids as the
 * pull crosses the refresh threshold.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import resources.R

class PullToRefreshPage(context: Context, attrs: AttributeSet) :
    RelativeLayout(context, attrs) {
    private val arrowView: View by bindView(R.id.arrow_view)
    val textView: FLTextView by bindView(R.id.text_view)
    var stateNotOverFlipTextId = R.string.pull_page_label_up
    var stateOverFlipTextId = R.string.view_is_updated
    private var willRefresh = false

    fun setWillRefresh(refresh: Boolean) {
        // Acting only on a change keeps the rotations paired: each true adds 180 degrees and each
        // false subtracts them, returning the arrow to where it started.
        if (refresh != willRefresh) {
            willRefresh = refresh
            if (refresh) {
                arrowView.animate().rotationBy(180f).setDuration(300).start()
                textView.setText(stateOverFlipTextId)
            } else {
                arrowView.animate().rotationBy(-180f).setDuration(300).start()
                textView.setText(stateNotOverFlipTextId)
            }
        }
    }
}
