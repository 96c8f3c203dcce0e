/*
 * Chooses the BranchProvider implementation from a stored boolean flag, giving either the
 * SDK-backed provider or a do-nothing session with the same interface.
 */
package app.inject

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import app.reporting.ExceptionReporter
import com.flipboard.branch.BranchProvider
import com.flipboard.branch.BranchSdkProvider
import com.flipboard.data.models.BranchProperties

class BranchFactory {
    fun createBranch(
        context: Context,
        sharedPrefs: SharedPreferences,
        crashLogger: ExceptionReporter,
        inviteUrlHandler: (String, BranchProperties) -> Intent
    ): BranchProvider {
        // An absent key reads as false, so the no-op session is used until the flag has been
        // written.
        return if (sharedPrefs.getBoolean("pref_key_config_boolean_enable_branch_sdk", false)) {
            BranchSdkProvider(context, crashLogger::reportException, inviteUrlHandler)
        } else {
            NoOpBranchSession()
        }
    }
}
