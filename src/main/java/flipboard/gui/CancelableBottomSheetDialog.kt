/*
 * Bottom sheet dialog that stores a drag setting and applies it to the sheet behavior again after
 * each setCancelable call.
 */
package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import ni.R.style as Styles

class CancelableBottomSheetDialog(
        context: Context, theme: Int = Styles.BottomSheetDialogTheme,
) : BottomSheetDialog(context, theme) {

    /**
     * Defaults to true; setCancelable keeps applying this value until setDraggable changes it.
     */
    private var draggable = true

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        // Runs after the superclass call, so the stored drag choice is the one that holds whatever
        // cancelability is set.
        behavior.isDraggable = draggable
    }

    fun setDraggable(draggable: Boolean) {
        this.draggable = draggable
        behavior.isDraggable = draggable
    }
}
