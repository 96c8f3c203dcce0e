/*
 * Adds one to the stored app view count for each message it receives, treating a missing count as
 * 0.
 */
package flipboard.activities

import flipboard.service.SettingsPrefs
import io.reactivex.rxjava3.functions.Consumer

internal object ViewCountIncrementer : Consumer<EventBus.Message> {
    override fun accept(t: EventBus.Message) {
        val viewCount = SettingsPrefs.getGlobalSharedPrefs().getInt("app_view_count", 0)
        SettingsPrefs.getGlobalSharedPrefs().edit().putInt("app_view_count", viewCount + 1).apply()
    }
}
