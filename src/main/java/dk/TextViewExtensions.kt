package dk

import android.view.View
import android.widget.TextView

/**
 * Shows [text]; with none the view turns INVISIBLE, so it still takes its place in the layout.
 */
fun TextView.setTextAndReserveSpace(text: CharSequence?) {
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
}
