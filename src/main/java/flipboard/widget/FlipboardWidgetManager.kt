/*
 * Tracks the home-screen widgets of two providers and keeps one SectionWidget per shown section,
 * releasing each one before dropping it. Each widget id maps to a section remote id stored in the
 * "widget_state" preferences. Any event on Section.eventBus rebuilds the widgets around cover
 * stories. An inexact repeating alarm wakes AlarmReceiver, which refreshes the widgets' sections
 * and schedules the next alarm. The constructor sets the companion instance, so it must run before
 * AlarmReceiver or the updateInterval setter use it.
 */
package flipboard.widget

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.annotation.StringRes
import util.PendingIntentCompat
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipLogger
import io.reactivex.rxjava3.disposables.Disposable
import res.StringIds
import java.util.concurrent.TimeUnit

class FlipboardWidgetManager(context: Context) {
    private val context: Context

    val logger = FlipLogger.createLogger("widget")
    /**
     * Holds one widget per section remote id. getOrCreateWidget adds to the list, and
     * refreshWidgets and removeWidgets release entries before removing them.
     */
    private val widgets = ArrayList<SectionWidget>()

    private var sectionsObserver: Disposable? = null

    /**
     * Read fresh from AppWidgetManager on every access: the medium provider's ids followed by the
     * small provider's.
     */
    val widgetIds: IntArray
        get() {
            val w1 = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlipboardWidgetMedium::class.java.name))
            val w2 = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlipboardWidgetSmall::class.java.name))
            return w1 + w2
        }

    /**
     * Releases every widget and starts over. If any widget ids exist, a single cover-stories
     * widget is created, and every id's stored section (key "<id>Section", for example
     * "42Section") is set to cover stories, replacing any earlier value.
     */
    private fun refreshWidgets() {
        for (widget in widgets) {
            widget.release()
        }
        widgets.clear()

        val ids = widgetIds
        if (ids.isNotEmpty()) {
            val section: Section = FlipboardManager.instance.user.coverStories
            widgets.add(SectionWidget(context, section))

            for (widgetId in ids) {
                prefs.edit().putString("${widgetId}Section", FlipboardManager.instance.user.coverStories.remoteId).apply()
            }
        }
    }

    fun getSectionForWidget(widgetId: Int): String {
        val id = prefs.getString("${widgetId}Section", null)
        // A widget id with no stored section falls back to cover stories.
        return id ?: FlipboardManager.instance.user.coverStories.remoteId
    }

    /**
     * Return an existing widget or create a new one.
     *
     * @param context the [Context].
     * @param widgetId the widget id.
     */
    fun getOrCreateWidget(context: Context, widgetId: Int): SectionWidget {
        val sectionRemoteId = getSectionForWidget(widgetId)
        val manager = FlipboardManager.instance
        val user = manager.user
        // Matching is by section remote id, so two widget ids that show the same section share one
        // SectionWidget.
        var widget = widgets.firstOrNull { widget -> widget.section.remoteId == sectionRemoteId }
        if (widget == null) {
            val section: Section = user.findSection(sectionRemoteId) ?: user.coverStories
            widget = SectionWidget(context, section)
            widgets.add(widget)
        }
        return widget
    }

    /**
     * Initializes by registering for new sections.
     */
    init {
        // This init block runs after the widgets and sectionsObserver initializers because it is
        // declared after them. If moved above sectionsObserver, the later "= null" initializer
        // would overwrite the subscription made here.
        this.context = context
        instance = this
        observeSections()
    }

    /**
     * Keeps only the widgets whose section is still used by a remaining id. Example: ids [3, 5],
     * removing [5], keeps the widget for id 3's section. When no widgets are left, the section
     * observer is disposed; resume() registers it again.
     */
    fun removeWidgets(removedWidgetIds: IntArray) {
        val remainingWidgetSectionIds = (widgetIds.toList() - removedWidgetIds.toList())
            .map { getSectionForWidget(it) }.toList()

        widgets.listIterator().let { iterator ->
            while (iterator.hasNext()) {
                val widget: SectionWidget = iterator.next()
                if (!remainingWidgetSectionIds.contains(widget.section.remoteId)) {
                    widget.release()
                    iterator.remove()
                }
            }
        }

        if (widgets.isEmpty() && sectionsObserver != null) {
            val log = logger
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "removeSectionsObserver")
            }
            sectionsObserver!!.dispose()
            sectionsObserver = null
        }
    }

    /**
     * Registers for sections updates.
     */
    fun resume() {
        observeSections()
    }

    /**
     * Schedule an update or stop updating if update interval is 0.
     *
     * @param intervalMs ms before first alarm fires
     */
    fun scheduleAlarm(intervalMs: Long) {
        // Every call cancels the matching pending alarm first. It then reschedules only when the
        // stored interval is positive. intervalMs sets only the first delay; repeats use the
        // stored interval. Example: DAILY stored and intervalMs of 3 h gives the first alarm in 3
        // h, then one every 12 h.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java).apply {
            action = INTENT_ACTION_WIDGET_ALARM_UPDATE
        }
        val pendingIntent = PendingIntent.getBroadcast(context, 8276, intent,
            PendingIntentCompat.flags(PendingIntent.FLAG_UPDATE_CURRENT, true))
        val updateIntervalMs = updateInterval.intervalMillis

        alarmManager.cancel(pendingIntent)
        if (updateIntervalMs > 0) {
            // ELAPSED_REALTIME counts time since boot, including sleep, but does not wake the
            // device. An inexact alarm may fire later than requested.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalMs, updateIntervalMs, pendingIntent)
        }
    }

    /**
     * Does nothing when already subscribed, so repeated resume() calls keep a single subscription.
     */
    private fun observeSections() {
        if (sectionsObserver == null) {
            val log = logger
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "addSectionsObserver")
            }
            sectionsObserver = Section.eventBus.asObservable()
                .subscribe {
                    refreshWidgets()
                    val changeLog = logger
                    if (changeLog.isEnabled) {
                        Log.d(if (changeLog === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${changeLog.name}", "switch user / reset section")
                    }
                }
        }
    }

    /**
     * Receiver for initiating widget refresh either through an alarm or on status changes.
     */
    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Nothing happens unless widgets exist, the interval is positive and the action is
            // non-blank. On boot or user-present, the time since the last stored update decides:
            // if it is at least a full interval, the update runs now; otherwise the alarm is
            // rescheduled for the remainder. Example: a 1 h interval with the last update 20 min
            // ago gives an alarm in 40 min.
            val manager = instance
            val action = intent.action
            var updateIntervalMs = updateInterval.intervalMillis

            // apply boot/present delta to interval
            var updateNow = false
            // check there are widgets
            if (manager.widgetIds.isNotEmpty() && updateIntervalMs > 0 && !action.isNullOrBlank()) {
                if (Intent.ACTION_BOOT_COMPLETED == action
                        || Intent.ACTION_USER_PRESENT == action) {
                    val now = System.currentTimeMillis()
                    // With no stored time the default is now, so the elapsed time is 0 and the
                    // alarm is rescheduled a full interval ahead.
                    val lastAlarmUpdate = prefs.getLong(LAST_WIDGET_ALARM_UPDATE, now)
                    val timeSinceLastUpdate = now - lastAlarmUpdate
                    if (timeSinceLastUpdate >= updateIntervalMs) {
                        updateNow = true
                    } else {
                        updateIntervalMs -= timeSinceLastUpdate
                        manager.scheduleAlarm(updateIntervalMs)
                    }
                }
                if (updateNow || INTENT_ACTION_WIDGET_ALARM_UPDATE == action) {
                    // store last alarm update time
                    prefs.edit().putLong(LAST_WIDGET_ALARM_UPDATE, System.currentTimeMillis()).apply()

                    // ensure cover stories are available && refresh
                    if (FlipboardManager.instance.user.refreshCoverStories(updateIntervalMs)) {
                        // Widget sections are refreshed, and the next alarm set, only when
                        // refreshCoverStories returns true for this interval.
                        for (w in instance.widgets) {
                            FeedUpdater.refreshSection(w.section, true, false)
                        }

                        // if updating, set the next
                        manager.scheduleAlarm(updateIntervalMs)
                    }

                }
            }
        }
    }

    companion object {
        // intent names
        private const val INTENT_ACTION_WIDGET_ALARM_UPDATE = "widget_alarm_update"

        // preference keys
        private const val LAST_WIDGET_ALARM_UPDATE = "pref_key_last_widget_alarm_update"

        private const val WIDGET_UPDATE_INTERVAL_MILLIS = "pref_key_widget_update_interval_millis"

        /**
         * A lateinit holding the one instance; reading it before any FlipboardWidgetManager is
         * constructed throws UninitializedPropertyAccessException.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var instance: FlipboardWidgetManager

        /**
         * Shared preferences of the widgets, created on demand.
         */
        val prefs by lazy {
            // Created on the first read from the app context held by FlipboardManager.
            FlipboardManager.instance.appContext.getSharedPreferences("widget_state", Context.MODE_PRIVATE)
        }

        /**
         * Returns the update interval, defaulting to NEVER.
         */
        var updateInterval: UpdateInterval
            get() {
                // Only exact matches of the HOURLY or DAILY millisecond values map to those
                // entries. A missing value (-1), 0 or any other number reads as NEVER.
                val interval = prefs.getLong(WIDGET_UPDATE_INTERVAL_MILLIS, -1)
                return when (interval) {
                    UpdateInterval.HOURLY.intervalMillis -> UpdateInterval.HOURLY
                    UpdateInterval.DAILY.intervalMillis -> UpdateInterval.DAILY
                    else -> UpdateInterval.NEVER
                }
            }
            /**
             * Store the update interval.
             */
            set(newInterval) {
                // Stores the interval's milliseconds. A positive interval schedules its first
                // alarm one full interval from now.
                val intervalMs = newInterval.intervalMillis
                prefs.edit().putLong(WIDGET_UPDATE_INTERVAL_MILLIS, intervalMs).apply()
                if (intervalMs > 0) {
                    instance.scheduleAlarm(intervalMs)
                }
            }

        /**
         * Define widget update intervals.
         */
        enum class UpdateInterval(@StringRes val displayNameResId: Int, val intervalMillis: Long) {
            /**
             * Stored values are NEVER = 0, HOURLY = 3,600,000 ms and DAILY = 12 h = 43,200,000 ms.
             * A value of 0 is what scheduleAlarm and AlarmReceiver treat as updates off.
             */
            NEVER(StringIds.widget_update_interval_never, 0),
            HOURLY(StringIds.widget_update_interval_hourly, TimeUnit.HOURS.toMillis(1)),
            DAILY(StringIds.widget_update_interval_daily, TimeUnit.HOURS.toMillis(12))
        }
    }
}
