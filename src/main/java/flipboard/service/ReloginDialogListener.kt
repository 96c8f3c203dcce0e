/*
 * Drives the relogin dialog that UpdateAndRatePrompts.promptRelogin shows. Positive opens the
 * service login screen with a result callback, and the companion's handleReloginResult then clears
 * FlipboardManager.isReloggingIn, dismisses the dialog and reconciles sections with the account
 * that came back. Negative and cancel clear the same flag and dismiss at once. promptRelogin
 * refuses to show a new dialog while the flag is set, so each of these paths must reset it.
 */
package flipboard.service

import android.content.Intent
import android.util.Log
import androidx.fragment.app.DialogFragment
import dialogs.DialogListenerAdapter
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardActivity.ActivityResultListener
import flipboard.activities.SectionActivity
import flipboard.util.FlipLogger

internal class ReloginDialogListener(
    private val flipboardManager: FlipboardManager,
    private val keepActivityOpen: Boolean,
    private val activity: FlipboardActivity,
    private val serviceId: String,
    private val sectionId: String?
) : DialogListenerAdapter() {

    override fun onPositive(dialog: DialogFragment) {
        super.onPositive(dialog)
        val user = flipboardManager.currentUser
        // Captured before login so the result handler can tell whether the user signed in as a
        // different account.
        val account = user.findAccount(serviceId)
        UpdateAndRatePrompts.startServiceLoginActivity(
            activity,
            serviceId,
            "usageSocialLoginOriginRelogin",
            sectionId,
            200,
            object : ActivityResultListener{
                override fun onActivityResult2(
                    requestCode: Int,
                    resultCode: Int,
                    data: Intent?
                ) {
                    handleReloginResult(
                        flipboardManager,
                        dialog,
                        user,
                        serviceId,
                        account,
                        keepActivityOpen,
                        activity,
                        requestCode,
                        resultCode,
                        data
                    )
                }
            })
    }

    override fun onNegative(dialog: DialogFragment) {
        super.onNegative(dialog)
        // The dialog is built not to dismiss on click, so each handler dismisses it itself;
        // without keepActivityOpen the host activity closes too.
        flipboardManager.isReloggingIn = false
        dialog.dismiss()
        if (!keepActivityOpen) {
            activity.finish()
        }
    }

    override fun onCancel(dialog: DialogFragment) {
        super.onCancel(dialog)
        flipboardManager.isReloggingIn = false
        dialog.dismiss()
        if (!keepActivityOpen) {
            activity.finish()
        }
    }

    companion object {
        private fun handleReloginResult(
            flipboardManager: FlipboardManager,
            dialog: DialogFragment,
            user: UserSession,
            serviceId: String,
            account: Account?,
            keepActivityOpen: Boolean,
            activity: FlipboardActivity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ) {
            // Runs for any result code, so the flag is cleared and the dialog closed even when
            // login was abandoned.
            flipboardManager.isReloggingIn = false
            dialog.dismiss()
            val logger = flipboardManager.logger

            // -1 is Activity.RESULT_OK; the account is looked up again to get the one the login
            // produced, which may be null.
            if (resultCode == -1) {
                val account1 = user.findAccount(serviceId)
                if (logger.isEnabled) {
                    Log.i(
                        if (logger == FlipLogger.main) FlipLogger.tagPrefix() else FlipLogger.tagPrefix() + ": " + logger.name,
                        "relogin succeeded: old=" + account + ", new=" + account1
                    )
                }
                // Example: old serviceAndUserId A and new B means another user, so that service's
                // sections are dropped; the same ID, or either account missing, refreshes sections
                // for the new account instead.
                if (account != null && account1 != null &&
                    account.serviceAndUserId != account1.serviceAndUserId) {
                    user.removeSectionsOfService(serviceId)
                } else {
                    user.refreshSectionsForAccount(account1)
                }
                // Every open SectionActivity is finished after a successful relogin, whatever
                // keepActivityOpen says.
                FlipboardActivity.forEachActivityOfType(SectionActivity::class.java){
                    it.finish()
                }
            } else {
                if (!keepActivityOpen) {
                    activity.finish()
                }
                if (logger.isEnabled) {
                    Log.i(
                        if (logger == FlipLogger.main) FlipLogger.tagPrefix() else FlipLogger.tagPrefix() + ": " + logger.name,
                        "relogin failed: $serviceId"
                    )
                }
            }
        }
    }
}
