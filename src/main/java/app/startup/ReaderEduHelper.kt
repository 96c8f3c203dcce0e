/*
 * Shows a one-time popover telling the user that reader view is available, and reports whether
 * reader view is enabled. showReaderEduIfNeeded checks the config flag and the global
 * "reader_view_visited" preference, then posts the popup onto the anchor view. Showing it sets
 * that preference, so later calls do nothing.
 */
package app.startup

import android.content.Context
import android.view.View
import androidx.core.content.edit
import flipboard.gui.PopoverWindow
import flipboard.service.ConfigManager
import flipboard.service.ConfigProvider
import flipboard.service.SettingsPrefs
import res.StringIds
import java.util.Locale

object ReaderEduHelper {

    private fun shouldShowReaderEdu(): Boolean {
        return ConfigManager.config.readerEduEnabled && !SettingsPrefs.getGlobalSharedPrefs().getBoolean("reader_view_visited", false)
    }

    @JvmStatic
    fun isReaderEnabled(): Boolean {
        // The default locale is matched in its full toString form, such as "en_US", against the
        // blacklist.
        return ConfigProvider.getConfigSetting().readerEnabled && !ConfigProvider.getConfigSetting().readerLocaleBlacklist.contains(
                Locale.getDefault().toString()
        )
    }

    private fun showReaderEduPopup(context: Context, anchor: View) {
        // Show popup saying reader view is available.
        PopoverWindow(
                context,
                anchor,
                PopoverWindow.Orientation.VERTICAL,
                hintTextRes = StringIds.readerEduMessage,
                useDarkStyle = false,
                onActionComplete = PopupDismisser
        ).apply {
            isOutsideTouchable = true
            dismissable = true
            show()
        }
        // Mark reader view visited.
        SettingsPrefs.getGlobalSharedPrefs().edit {
            // Setting this right after show() makes the edu popup appear at most once per install
            // of these prefs.
            putBoolean("reader_view_visited", true)
        }
    }

    fun showReaderEduIfNeeded(context: Context, anchorView: View) {
        if (shouldShowReaderEdu()) {
            // post defers the popup to the view's message queue instead of showing it during this
            // call.
            anchorView.post {
                showReaderEduPopup(context, anchorView)
            }
        }
    }

}
