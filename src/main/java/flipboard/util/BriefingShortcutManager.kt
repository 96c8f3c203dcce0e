/*
 * Decides, for the briefing brand, whether to add a Flipboard launch entry to the home screen and
 * the app drawer, depending on whether the enabled package flipboard.app is present.
 * refreshAppDrawerIcon is the entry point. When the stored icon preference allows, it asks
 * addLauncherShortcut for a one-time install broadcast, then enables or resets the
 * LaunchActivityAliasForBriefing component. The first launch skips the shortcut and leaves the
 * alias at its default state.
 */
package flipboard.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import flipboard.activities.LaunchActivity
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import helpers.boolean
import app.startup.CrashReporter
import res.IconIds
import res.StringIds

object BriefingShortcutManager {

    // Prefs tracking whether the launcher shortcut was installed and whether the Flipboard icon is wanted.
    private var hasInstalledShortcut by SettingsPrefs.getGlobalSharedPrefs().boolean()
    /**
     * With the default of true, a user who never set this preference gets the icon logic.
     */
    private val userWantsFlipboardIcon by SettingsPrefs.getGlobalSharedPrefs().boolean(defaultValue = true)

    /**
     * Checks Flipboard's install state fresh on each call. It then wraps a LaunchActivity intent
     * with name and icon extras into the install broadcast.
     */
    private fun addLauncherShortcut(context: Context) {
        val installIntent: Intent
        // Install shortcut only when Flipboard is not installed, no shortcut was installed before and the config allows it
        if (!isFlipboardAppInstalled(context) && !hasInstalledShortcut && ConfigManager.config.installFlipboardShortcutFromBriefing) {
            installIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
            val shortcutIntent = Intent(context, LaunchActivity::class.java)
            // These flags start LaunchActivity in its own task and clear any activities stacked
            // above an existing instance.
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            val activityName = context.resources.getString(StringIds.shortcutName)
            shortcutIntent.putExtra("from_custom_shortcut", true)
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activityName)
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context, IconIds.shortcutIcon))
            context.sendBroadcast(installIntent)
            // Set once the broadcast is sent, whether or not a launcher acted on it, so the
            // request is made at most once.
            hasInstalledShortcut = true
        }
    }

    @JvmStatic
    fun refreshAppDrawerIcon() {
        try {
            if (FlipboardManager.instance.isBriefingBrand) {
                if (userWantsFlipboardIcon) {
                    val context = FlipboardManager.instance.appContext

                    // During first launch no shortcut is requested, and newState below also falls
                    // back to DEFAULT.
                    if (!FlipboardManager.instance.isDoFirstLaunch) {
                        addLauncherShortcut(context)
                    }

                    // enable component if Flipboard app isn't installed
                    // otherwise fall back to the component's default state
                    val flipboardIsNotInstalled = !isFlipboardAppInstalled(context)
                    // Example: Flipboard absent, not first launch and config flag on gives
                    // ENABLED. After Flipboard is installed, the next call gives DEFAULT.
                    val newState = if (flipboardIsNotInstalled && !FlipboardManager.instance.isDoFirstLaunch &&
                            ConfigManager.config.enableFlipboardIconInAppDrawerFromBriefing)
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    val name = ComponentName(context.packageName,
                            "flipboard.activities.LaunchActivityAliasForBriefing")
                    // DONT_KILL_APP changes the component without stopping the running process. An
                    // unknown alias name makes this throw, and the catch reports it.
                    context.packageManager.setComponentEnabledSetting(
                            name, newState, PackageManager.DONT_KILL_APP)
                }
            }
        } catch (e: Exception) {
            CrashReporter.reportException(e)
        }

    }

    /**
     * A package that is installed but disabled counts as not installed.
     */
    fun isFlipboardAppInstalled(context: Context): Boolean {
        var flipboardAppInstalled = false

        try {
            val pm = context.packageManager
            val list = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            for (packageInfo in list) {
                if (packageInfo.enabled && packageInfo.packageName == "flipboard.app") {
                    flipboardAppInstalled = true
                    break
                }
            }
        } catch (e: Exception) {
            // when the check fails, treat the app as installed
            flipboardAppInstalled = true
            // Logged only when the internal logger is enabled, under the tag "flip: internal".
            val log = FlipLogger.internal
            if (log.isEnabled) {
                val tag = FlipLogger.tag
                Log.d(if (log !== FlipLogger.main) tag + ": " + log.name else tag,
                        "Could not check flipboardAppIsInstalled()", e)
            }
        }

        return flipboardAppInstalled
    }
}
