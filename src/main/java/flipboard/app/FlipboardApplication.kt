/*
 * Sets up process-wide services when the app starts and keeps a saved locale override applied.
 * attachBaseContext wraps the base context with that locale before anything else runs. onCreate
 * then starts logging, usage reporting, network config, theming, analytics and crash reporting,
 * and it reads flipboardService and calls networkConfigInitializationFunc, so both lateinit fields
 * must be assigned by then or the access throws. A process lifecycle observer runs location
 * updates only while the app is in the foreground. Activity launches from the application context
 * get FLAG_ACTIVITY_NEW_TASK added.
 */
package flipboard.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import dk.StringUtils
import app.inject.HiltApplicationBase
import core.applyLocaleOverride
import app.customtabs.CustomTabsLauncher
import flipboard.service.FlipboardManager
import flipboard.service.InstallReferrerHelper
import flipboard.service.SettingsPrefs
import flipboard.toolbox.usage.FlipboardUsageManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLogger
import app.startup.AdjustTracker
import app.startup.CrashReporter
import app.startup.CrashReportingInit
import app.startup.DayNightModeManager
import app.startup.HelpshiftManager
import app.startup.LocationHelper
import app.startup.UserCommsManager

class FlipboardApplication : HiltApplicationBase() {
    lateinit var flipboardService: FlipboardManager
    lateinit var networkConfigInitializationFunc: (Application) -> Unit

    /**
     * Registered on the process lifecycle, so onStart and onStop fire when the whole app enters or
     * leaves the foreground, not per activity.
     */
    private val lifecycleObserver = object: DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            LocationHelper.revokeStalePermissionFlag(this@FlipboardApplication)
            LocationHelper.startLocationUpdates(this@FlipboardApplication)
        }

        override fun onStop(owner: LifecycleOwner) {
            LocationHelper.stopLocationUpdates(this@FlipboardApplication)
        }
    }

    override fun attachBaseContext(base: Context) {
        // Preferences are read from base because this application has no base context until
        // super.attachBaseContext returns.
        val sharedPreferences = base.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        super.attachBaseContext(applyLocaleOverride(base, sharedPreferences))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the saved locale after each configuration change; the context is attached now,
        // so the global prefs can be used.
        applyLocaleOverride(this, SettingsPrefs.getGlobalSharedPrefs())
    }

    override fun onCreate() {
        FlipLogger.init(this)
        StringUtils.debugEnabled = false
        super.onCreate()
        // Usage events are sent through the manager's HTTP client to the flap server's usage endpoint.
        UsageEvent.usageManager = FlipboardUsageManager(
            this,
            flipboardService.networkManager.httpClient,
            flipboardService.versionName
        ) { t, message -> CrashReporter.reportThrowable(t, message) }
        networkConfigInitializationFunc(this)
        DayNightModeManager.applyNightMode()
        flipboard.widget.FlipboardWidgetManager(this)
        // The built-in tips and intros, before any fetched from the server
        UserCommsManager.initCache(this)
        InstallReferrerHelper.readInstallReferrer(this)
        AdjustTracker.initialize(this, "YOUR_ADJUST_APP_TOKEN")
        HelpshiftManager.initialize(this)
        ErrorReporting.configure(this, FlipboardManager.instance.versionName, false) { t, c ->
            CrashReporter.reportThrowable(t, c)
        }
        CrashReportingInit.initCrashReporting(this, "YOUR_CRASH_REPORTING_APP_ID")

        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        CustomTabsLauncher.bindCustomTabsService(this)
    }

    override fun startActivity(intent: Intent) {
        // Created only so the warning log carries a stack trace of the caller; it is never thrown.
        val startedFromApplication = IllegalArgumentException("Activity started from application context")
        if (FlipLogger.main.isEnabled) {
            Log.w(FlipLogger.tag, "Starting Activity from Application context, we probably don't want this. Adding FLAG_ACTIVITY_NEW_TASK so we don't crash", startedFromApplication)
        }
        // Without this flag, starting an activity from a non-activity context throws at runtime.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        super.startActivity(intent)
    }
}
