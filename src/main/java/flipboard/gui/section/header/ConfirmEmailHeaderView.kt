package flipboard.gui.section.header

import android.content.Context
import android.widget.FrameLayout

/**
 * Header over the profile of a user whose email is not confirmed yet.
 */
class ConfirmEmailHeaderView(context: Context) : FrameLayout(context) {
    companion object {
        /** Set when a verify-email link was opened; the profile that opens next shows the prompt. */
        @JvmField
        var verifyEmailRequested = false

        @JvmStatic
        fun onVerifyEmailRequested() {
            verifyEmailRequested = true
        }
    }
}
