/*
 * Listener for the make-profile-public dialog. The positive button opens UpdateAccountActivity,
 * using the dialog fragment passed in for both the context and the launch, then dismisses; the
 * negative button only dismisses.
 */
package flipboard.service

import android.content.Intent
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogListenerAdapter
import flipboard.activities.UpdateAccountActivity

/**
 * 关闭隐私的回调
 *
 */
internal class MakePublicDialogListener(
    private val alertDialog: AlertDialogFragment
) : DialogListenerAdapter() {
    override fun onPositive(dialog: DialogFragment) {
        alertDialog.startActivity(
            Intent(
                alertDialog.getContext(),
                UpdateAccountActivity::class.java
            )
        )
        dialog.dismiss()
    }

    override fun onNegative(dialog: DialogFragment) {
        dialog.dismiss()
    }
}
