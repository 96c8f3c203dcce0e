package app.startup

import android.annotation.SuppressLint
import android.text.format.DateUtils
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs
import util.RxUtils

/**
 * Methods for detecting if a user is "happy", or actively engages with the app.
 */
object UserEngagement {

    /**
     * One-shot flag that setPendingFlag sets and consumePendingFlag clears on read; both are
     * synchronized on this object, so a read-and-clear never interleaves with a set.
     */
    private var pendingFlag = false

    @JvmStatic
    val isHappyUser: Boolean
        get() {
            val prefs = FlipboardManager.instance.preferences
            val settings = ConfigManager.getConfig()
            // When no crash time is stored yet, the current time is saved instead, so the time
            // requirement counts from the first check; with a 3-day minimum, the result stays
            // false until 3 days after that first call.
            var lastCrashMillis = prefs.getLong("happy_user_key_last_crash", 0)
            if (lastCrashMillis == 0L) {
                lastCrashMillis = System.currentTimeMillis()
                FlipboardManager.instance.preferences.edit().putLong("happy_user_key_last_crash", lastCrashMillis).apply()
            }
            val timeSinceLastCrashMillis = System.currentTimeMillis() - lastCrashMillis
            // Example: a minimum of 2 days gives a threshold of 2 × 86,400,000 = 172,800,000 ms.
            val passedTimeRequirement = timeSinceLastCrashMillis >= settings.happyUserMinimumDaysSinceLastCrash * DateUtils.DAY_IN_MILLIS
            val passedDetailRequirement = prefs.getInt("happy_user_key_detail_views_since_last_crash", 0) >= settings.happyUserMinimumDetailViewsSinceLastCrash
            // Passes outright when happyUserHasOwnLocale is false; otherwise the result of
            // FlipboardUiUtils.isDeletionWarningNeeded() decides.
            val passedCameraRequirement = !settings.happyUserHasOwnLocale || FlipboardUiUtils.isDeletionWarningNeeded()
            val passedOpenRequirement = countRecentLaunches() >= settings.activeUserMinimumAppUsesLastPeriod
            return passedTimeRequirement && passedDetailRequirement && passedCameraRequirement && passedOpenRequirement
        }

    @JvmStatic
    @Synchronized
    fun consumePendingFlag(): Boolean {
        // Returns the value held before the reset, so only the first call after a set sees true.
        val value = pendingFlag
        pendingFlag = false
        return value
    }

    private fun countRecentLaunches(): Int {
        // A missing set counts as 0; entries are pruned only inside recordAppLaunch, so the count
        // can include launches older than the period.
        return RxUtils.getStringSet(SettingsPrefs.getGlobalSharedPrefs(), "active_user_key_app_launches")?.size ?: 0
    }

    @JvmStatic
    @Synchronized
    fun setPendingFlag(pending: Boolean) {
        this.pendingFlag = pending
    }


    @JvmStatic
    fun recordAppLaunch() {
        // Entries are millisecond timestamps stored as strings; toLong throws on any entry that is
        // not numeric.
        val launchEntries = RxUtils.getStringSet(SettingsPrefs.getGlobalSharedPrefs(), "active_user_key_app_launches") ?: emptySet()
        val settings = ConfigManager.getConfig()
        val timestamps = launchEntries
                .map { it.toLong() }
                .filter {
                    // Keeps launches younger than the period; with a 7-day period, a launch 8 days
                    // old is dropped.
                    val ageMillis = System.currentTimeMillis() - it
                    ageMillis < settings.activeUserMinimumAppUsesPeriod * DateUtils.DAY_IN_MILLIS
                }
                .map { it.toString() }
                .toMutableSet()
        // Being a set, two launches in the same millisecond collapse into one entry.
        timestamps += System.currentTimeMillis().toString()
        FlipboardManager.instance.preferences.edit()
                .putStringSet("active_user_key_app_launches", timestamps)
                .apply()
    }

    /**
     * Resets the crash time and removes the detail-view count together, so both crash-based
     * requirements in isHappyUser start over.
     */
    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun recordCrash() {
        // Uses commit() so the write completes synchronously.
        FlipboardManager.instance.preferences.edit()
                .putLong("happy_user_key_last_crash", System.currentTimeMillis())
                .remove("happy_user_key_detail_views_since_last_crash")
                .commit()
    }

    @JvmStatic
    fun incrementDetailViews() {
        // A missing counter reads as 0, so the first call after recordCrash stores 1.
        FlipboardManager.instance.preferences.edit()
                .putInt("happy_user_key_detail_views_since_last_crash", FlipboardManager.instance.preferences.getInt("happy_user_key_detail_views_since_last_crash", 0) + 1)
                .apply()
    }
}
