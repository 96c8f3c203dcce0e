/*
 * Attaches a plain-text summary to a crash report sent through the App Center Crashes SDK.
 * getErrorAttachments reads the app version, hardware and display descriptions, crash info and the
 * current user's description from the FlipboardManager singleton and joins them into one labelled
 * text attachment.
 */
package app.startup

import flipboard.service.FlipboardManager
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport

// Supplies an additional_info.txt attachment describing the app, device, crash and user state.
class CrashReportDataProvider : AbstractCrashesListener() {
    override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> {
        val flipboard = FlipboardManager.instance
        val appVersion = flipboard.flapClient.version
        val systemInfo = flipboard.describeHardware()
        val displayInfo = flipboard.describeDisplay()
        val crashInfo = flipboard.crashInfo
        val userInfo = flipboard.currentUser.describe()

        // Returns a one-element list. Blank lines set crashInfo and userInfo apart from the
        // shorter fields above them.
        return listOf(
            ErrorAttachmentLog.attachmentWithText("Additional Info: \n" +
                    "\nappVersion: ${appVersion}" +
                    "\nsystemInfo: ${systemInfo}" +
                    "\ndisplayInfo: ${displayInfo}" +
                    "\n\ncrashInfo: ${crashInfo}" +
                    "\n\nuserInfo: ${userInfo}",
                "additional_info.txt")
        )
    }
}
