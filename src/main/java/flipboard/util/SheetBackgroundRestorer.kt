package flipboard.util

import android.graphics.drawable.Drawable
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity

/**
 * Restore the background on the contents view when the sheet view is hidden.
 */
class SheetBackgroundRestorer(
    private val restoreBackground: Boolean,
    private val activity: FlipboardActivity,
    private val background: Drawable?
) : BottomSheetLayout.OnSheetStateChangeListener {

    /**
     * Only HIDDEN acts. The listener removes itself whether or not the background is restored, so
     * later sheets never reapply a stale drawable.
     */
    override fun onSheetStateChanged(formalStatus: BottomSheetLayout.State) {
        if (formalStatus === BottomSheetLayout.State.HIDDEN) {
            if (restoreBackground) {
                // background may be null, which clears the content view's background.
                activity.contentView.background = background
            }
            // Remove the listener
            activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
        }
    }
}
