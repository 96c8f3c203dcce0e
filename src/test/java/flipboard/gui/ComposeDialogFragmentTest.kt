/*
 * Checks back handling in ComposeDialogFragment. A back press is first offered to
 * handleOnBackPressed, and the dialog is cancelled only when that method returns false. StepDialog
 * consumes exactly one back press and then lets the next one through, so the test can observe both
 * cases in turn.
 */
package flipboard.gui

import android.app.Application
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ComposeDialogFragmentTest {

    /**
     * A test subclass: screensBack counts the back presses it still consumes, and cancelled
     * records whether onCancel ran.
     */
    class StepDialog : ComposeDialogFragment() {
        /** Inner screens left to go back through before back closes the dialog. */
        var screensBack = 1
        var cancelled = false

        /**
         * Minimal content, enough for the dialog to show.
         */
        override val dialogContent: @Composable () -> Unit = { Text("step") }

        override fun handleOnBackPressed(): Boolean {
            if (screensBack > 0) {
                // Consuming a press uses up one screen. Once screensBack reaches 0, every later
                // press falls through and returns false.
                screensBack--
                return true
            }
            return false
        }

        override fun onCancel(dialog: android.content.DialogInterface) {
            cancelled = true
            super.onCancel(dialog)
        }
    }

    @Test
    fun backGoesToTheFragmentFirstAndClosesTheDialogOnceItIsNotConsumed() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar)
        val fragment = StepDialog()
        fragment.show(activity.supportFragmentManager, "step")
        // Idling the main looper runs the pending fragment transaction from show(), so
        // fragment.dialog exists and is showing.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = fragment.dialog!!
        assertTrue(dialog.isShowing)

        // First press: screensBack goes from 1 to 0 and the handler returns true, so the dialog
        // stays open and is not cancelled.
        dialog.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isShowing)
        assertFalse(fragment.cancelled)

        // Second press: screensBack is already 0 and the handler returns false, so the dialog
        // closes and onCancel sets cancelled.
        dialog.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertTrue(fragment.cancelled)
    }
}
