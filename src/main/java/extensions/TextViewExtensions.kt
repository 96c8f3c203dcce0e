package extensions

import android.view.View
import android.widget.TextView

/** Shows [text], or hides the view when the text is null or empty. */
fun TextView.setOptionalText(text: CharSequence?) {
    if (text.isNullOrEmpty()) {
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}

/** Binds [text] to the view: shown when there is some, the view hidden otherwise. */
fun TextView.bindText(text: CharSequence?) = setOptionalText(text)
