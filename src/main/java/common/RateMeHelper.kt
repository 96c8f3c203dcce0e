package common

import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager

/**
 * When to offer the rate-me page: after the configured number of launches and time since the last
 * offer ("rate_launch" / "rate_time", written when one is shown).
 */
object RateMeHelper {
    @JvmStatic
    fun shouldShowRateMe(): Boolean {
        val config = ConfigManager.getConfig()
        val prefs = FlipboardManager.instance.sharedPreferences
        val launchesSince = FlipboardManager.instance.launchCount - prefs.getInt("rate_launch", 0)
        val secondsSince = (System.currentTimeMillis() - prefs.getLong("rate_time", 0L)) / 1000
        return launchesSince >= config.minLaunchesToDisplayRateMe && secondsSince >= config.minTimeToDisplayRateMe
    }
}
