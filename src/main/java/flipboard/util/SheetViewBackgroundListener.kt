/*
 * Watches a bottom sheet's state: any state other than expanded resets the sheet layout, and on
 * hidden the listener unregisters itself and puts the saved background back on the view.
 */
package flipboard.util

import android.graphics.drawable.Drawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import util.RxUtils
import flipboard.activities.FlipboardActivity

class SheetViewBackgroundListener(private val activity: FlipboardActivity, private val view: View, private val background: Drawable?) : BottomSheetLayout.OnSheetStateChangeListener {

    override fun onSheetStateChanged(formalStatus: BottomSheetLayout.State) {
        if (formalStatus !== BottomSheetLayout.State.EXPANDED) {
            RxUtils.reset(activity.bottomSheetLayout)
        }

        // Hidden is not expanded, so the reset above has already run by this point.
        if (formalStatus === BottomSheetLayout.State.HIDDEN) {
            // Remove the listener
            activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
            // Restore background of the view
            view.background = background
        }
    }
}
