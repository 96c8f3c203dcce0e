/*
 * Builds the widget settings screen from two sections: an optional button that asks the launcher
 * to pin the medium widget, and a radio group for the widget update interval. onCreatePreferences
 * adds both sections to a new screen and only then sets it as the fragment's screen. No preference
 * here is persisted. Instead, the interval is read from and written to the widget manager's
 * updateInterval, and the pin request reports back through a broadcast receiver.
 */
package app.settings

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetPinBroadcastReceiver
import res.StringIds
import util.PendingIntentCompat

class WidgetSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        addWidgetPinSection(context, screen)
        addUpdateIntervalSection(context, screen)
        preferenceScreen = screen
    }

    /**
     * Adds nothing below API 26. On API 26 and above, the untitled category is always added, but
     * it gets the pin button only when the launcher supports pin requests.
     */
    private fun addWidgetPinSection(context: Context, preferenceScreen: PreferenceScreen) {
        // request to pin app widget Medium is supported on API >= 26
        if (Build.VERSION.SDK_INT < 26) {
            return
        }

        FLPreferenceCategory(context).apply {
            useZeroMargins = true
            isPersistent = false
            // The category is attached to the screen before its child is added, because an
            // androidx PreferenceGroup needs a PreferenceManager when children join it.
            preferenceScreen.addPreference(this)

            // add a preference that requests to pin Flipboard Widget Medium to home screen
            val appWidgetManager = context.getSystemService(AppWidgetManager::class.java)
            // A null widget manager counts as unsupported.
            if (appWidgetManager?.isRequestPinAppWidgetSupported == true) {
                val widgetMediumInfo = ComponentName(context, FlipboardWidgetMedium::class.java)
                val preference = Preference(context).apply {
                    setTitle(StringIds.pin_widget_to_home_title)
                    setOnPreferenceClickListener {
                        // post stats event
                        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                                .apply {
                                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home)
                                }
                                .submit()

                        // The broadcast to the pin receiver is the callback the system sends once
                        // the widget is pinned. Request code 0 with UPDATE_CURRENT reuses the same
                        // PendingIntent on repeated taps.
                        val callbackIntent = PendingIntent.getBroadcast(context, 0,
                                Intent(context, FlipboardWidgetPinBroadcastReceiver::class.java),
                                PendingIntentCompat.getFlags(PendingIntent.FLAG_UPDATE_CURRENT, false))
                        // Passing null sends no extras for the widget's configuration.
                        appWidgetManager.requestPinAppWidget(widgetMediumInfo, null, callbackIntent)
                        true
                    }
                    isPersistent = false
                }

                addPreference(preference)
            }
        }
    }

    private fun addUpdateIntervalSection(context: Context, preferenceScreen: PreferenceScreen) {
        // Attached to the screen before its radio buttons are added, for the same reason as the
        // pin category.
        val category = PreferenceCategory(context).apply {
            setTitle(StringIds.widget_update_interval_title)
            isPersistent = false
            preferenceScreen.addPreference(this)
        }

        // if Widget Update Interval preference doesn't exist yet, set it to Never as default
        if (!FlipboardWidgetManager.prefs.contains("pref_key_widget_update_interval_millis")) {
            FlipboardWidgetManager.updateInterval = FlipboardWidgetManager.Companion.UpdateInterval.NEVER
        }

        // add radio buttons for Widget Update Interval options
        var currentChecked: CheckBoxPreference? = null
        // Creates one button per UpdateInterval value, in declaration order. currentChecked,
        // captured by every listener, tracks which button to uncheck when the choice changes.
        FlipboardWidgetManager.Companion.UpdateInterval.values().forEach { interval ->
            val preference = RadioButtonPreference(context).apply {
                setTitle(interval.displayNameResId)
                isChecked = (FlipboardWidgetManager.updateInterval == interval)
                if (isChecked) {
                    currentChecked = this
                }
                setOnPreferenceClickListener {
                    if (currentChecked != this) {
                        currentChecked?.let { prevPreference ->
                            prevPreference.isChecked = false
                        }
                        currentChecked = this
                    }
                    // Written on every click, including a click on the interval that is already
                    // checked.
                    FlipboardWidgetManager.updateInterval = interval
                    true
                }
                isPersistent = false
            }
            category.addPreference(preference)
        }
    }
}
