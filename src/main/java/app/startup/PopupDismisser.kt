/*
 * A reusable callback object that dismisses whichever PopupWindow it is given.
 */
package app.startup

import android.widget.PopupWindow

object PopupDismisser : (PopupWindow) -> Unit {
    override fun invoke(popupWindow: PopupWindow) {
        popupWindow.dismiss()
    }
}
