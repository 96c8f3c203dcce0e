/*
 * Listener for the update-app dialog from UpdateAndRatePrompts.showUpdateAppDialog that also
 * completes the usage event built there. The positive button opens a store or download page,
 * cancel closes the activity when the version is below the config minimum, and dismiss submits the
 * event.
 */
package flipboard.service

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.DialogFragment
import dialogs.DialogListenerAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/**
 * 应用更新提示
 *
 */
internal class UpdateAppDialogListener(
    private val activity: Activity,
    private val event: UsageEvent,
    private val versionCode: Long
) : DialogListenerAdapter() {
    override fun onPositive(dialog: DialogFragment) {
        super.onPositive(dialog)
        // With no appDownloadURL nothing is launched, yet success is still set to 1 below.
        ConfigManager.config.appDownloadURL?.also { url->
            if (FlipboardManager.isBarnesDevice) {
                // When isBarnesDevice is true a fixed shop intent is sent and the URL is not used.
                Intent().apply {
                    action = "com.bn.sdk.shop.details"
                    putExtra("product_details_ean", "2940043906816")
                }.let {
                    activity.startActivity(it)
                }
            } else {
                activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
            }
        }
        event.set(CommonEventData.success, 1)
    }

    override fun onCancel(dialog: DialogFragment) {
        super.onCancel(dialog)
        // Keeps a forced update from being skipped with back: the activity closes instead.
        if (UpdateAndRatePrompts.isBelowMinimumVersion(versionCode)) {
            activity.finish()
        }
    }

    override fun onDismiss(dialog: DialogFragment) {
        super.onDismiss(dialog)
        // Submitted on every dismissal; success is 1 only if onPositive ran before it.
        event.submit()
    }
}
