package views

import android.view.View

/** Fades the view in ([visible]) or out; a faded-out view stays in the layout. */
fun View.show(visible: Boolean) {
    animate().cancel()
    animate().alpha(if (visible) 1f else 0f).setDuration(150).start()
}
