package extensions

import android.view.View

/** Makes the view visible and fades it in from transparent. */
fun View.fadeIn(duration: Long = 300) {
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration)
}
