/*
 * Undoes the visual changes made while a bottom sheet was shown, once it is dismissed: it swaps
 * the target view back in as content, resets the faded views, clears the sheet background and
 * unregisters itself.
 */
package flipboard.util

import android.graphics.Color
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import dk.StringUtils
import flipboard.activities.FlipboardActivity
import com.flipboard.bottomsheet.OnSheetDismissedListener

/**
 * Restores the contents view to the front.
 */
class SheetLayerResetListener(private val activity: FlipboardActivity, private val targetView: View, private val views: List<View>) : OnSheetDismissedListener {

    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
        // The swap is skipped when the target already is the content view.
        if (activity.contentView !== targetView) {
            StringUtils.replaceView(targetView, activity.contentView, true)
        }

        // Restore the layer type and opacity of the faded views
        for (view in views) {
            view.setLayerType(View.LAYER_TYPE_NONE, null)
            view.alpha = 1f
        }

        bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)

        // Removing itself makes this listener fire for a single dismissal only.
        bottomSheetLayout.removeOnSheetDismissedListener(this)
    }
}
