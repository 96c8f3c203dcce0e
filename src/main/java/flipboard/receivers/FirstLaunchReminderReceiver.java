/*
 * Schedules, fires and cancels a first-launch reminder notification through AlarmManager,
 * recording usage events along the way. scheduleReminder reads delays from the config and sets an
 * alarm whose PendingIntent targets this receiver with an action extra. onReceive checks that
 * extra, the shown count, whether the user has a uid and the build type, then either shows the
 * notification and bumps the count in preferences or cancels the alarm. Both go through
 * runWithWakeLock, which holds a partial wake lock until the task has run via
 * FlipboardManager.subscribeRunnableIo.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import util.AppEnvironment;
import util.PendingIntentCompat;

import flipboard.model.ConfigSetting;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

import notification.NotificationExpiry;
import notification.ReminderNotification;

public class FirstLaunchReminderReceiver extends BroadcastReceiver {
    /**
     * Every PendingIntent here uses this request code. AlarmManager matches alarms by request code
     * and Intent.filterEquals, which ignores extras, so the extra-less intent in cancelAlarm still
     * refers to the scheduled alarm.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 270101;

    static void trackEvent(UsageEvent.EventAction action) {
        submitReminderEvent(action);
    }

    /**
     * Removes the pending alarm through the app context, then calls NotificationExpiry.cancel with
     * a fixed id; the context argument is used only for that last call.
     */
    public static void cancelAlarm(Context context) {
        Intent i = new Intent(FlipboardManager.getInstance().getAppContext(), FirstLaunchReminderReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(FlipboardManager.getInstance().getAppContext(), NOTIFICATION_REQUEST_CODE,
                i, PendingIntentCompat.flags(PendingIntent.FLAG_CANCEL_CURRENT, false));
        final AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
        NotificationExpiry.cancel(context, 4);
    }

    public static void onNotificationClicked() {
        // The source name is set right away on the calling thread, while the click event is
        // submitted later through subscribeRunnableIo.
        FlipboardManager.getInstance().setSourceName("reminder_notification");
        FlipboardManager.getInstance().subscribeRunnableIo(
                new Runnable() {
                    @Override
                    public void run() {
                        trackEvent(UsageEvent.EventAction.click_notification);
                    }
                });
    }

    public static void scheduleReminder(final Context context) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                ConfigSetting config = FlipboardManager.getInstance().fetchConfigSetting();
                // Config values are multiplied by 1000 as longs, turning seconds into the
                // milliseconds AlarmManager expects without int overflow; an initial delay of
                // 86400 becomes 86,400,000 ms.
                long initialDelay = 1000L * (long) config.getFirstRunNotificationInitialDelay();
                long repeatDelay = 1000L * (long) config.getFirstRunNotificationRepeatDelay();
                Intent i = new Intent(FlipboardManager.getInstance().getAppContext(), FirstLaunchReminderReceiver.class);
                i.putExtra("extra_alarm_action", "action_alarm_reminder");
                PendingIntent pi = PendingIntent.getBroadcast(FlipboardManager.getInstance().getAppContext(), NOTIFICATION_REQUEST_CODE,
                        i, PendingIntentCompat.flags(PendingIntent.FLAG_CANCEL_CURRENT, false));
                final AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);
                // A positive repeat delay gives an inexact repeating alarm first due at now plus
                // initialDelay; zero or a negative value schedules a single alarm.
                // ELAPSED_REALTIME alarms do not wake the device and are delivered when it next
                // wakes.
                if (repeatDelay > 0L) {
                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, initialDelay + SystemClock.elapsedRealtime(), repeatDelay, pi);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initialDelay, pi);
                }
                // Recorded only after the alarm call returns, so a failure while scheduling
                // submits no event.
                trackEvent(UsageEvent.EventAction.schedule_notification);
            }
        });
    }

    /**
     * The lock is taken on the calling thread before the task is handed off, so the device stays
     * awake between the broadcast returning and the task running. It is released in finally even
     * if the task throws, and it has no timeout.
     */
    private static void runWithWakeLock(Context context, final Runnable task) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FLIPBOARD");
        wakeLock.acquire();
        Runnable wakeLockTask = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    wakeLock.release();
                }
            }
        };
        FlipboardManager.getInstance().subscribeRunnableIo(wakeLockTask);
    }

    private static void submitReminderEvent(UsageEvent.EventAction eventAction) {
        // Every reminder event has category firstlaunch and type "reminder"; only the action
        // differs.
        UsageEvent event = UsageEvent.create(eventAction, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.type, "reminder");
        event.submit();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                String action = intent.getStringExtra("extra_alarm_action");
                // Broadcasts without the action extra do nothing; an action other than
                // "action_alarm_reminder" also ends with no effect.
                if (action != null) {
                    ConfigSetting config = FlipboardManager.getInstance().fetchConfigSetting();
                    boolean isTestBuild = AppEnvironment.INSTANCE.isTestBuild();
                    boolean hasUid = FlipboardManager.getInstance().getCurrentUser().hasUid();
                    if (action.equals("action_alarm_reminder")) {
                        int reminderCount = FlipboardManager.getInstance().getPreferences().getInt("pref_times_first_launch_reminder_shown", 0);
                        // With a maximum of 3 and a stored count of 2, the reminder shows and 3 is
                        // stored; at the next alarm 3 < 3 fails, so that alarm is cancelled
                        // instead.
                        boolean sendReminder = (reminderCount < config.getFirstRunNotificationMaxTimes());
                        if (sendReminder && !hasUid && !isTestBuild) {
                            trackEvent(UsageEvent.EventAction.trigger_notification);
                            new ReminderNotification().show(context, "general_flipboard");
                            // The pre-increment stores the new count; apply writes the preference
                            // asynchronously.
                            FlipboardManager.getInstance().getPreferences().edit().putInt("pref_times_first_launch_reminder_shown", ++reminderCount).apply();
                        } else {
                            // Cancel the alarm if it's received but it shouldn't be.
                            PendingIntent pi = PendingIntent.getBroadcast(FlipboardManager.getInstance().getAppContext(), NOTIFICATION_REQUEST_CODE,
                                    intent, PendingIntentCompat.flags(PendingIntent.FLAG_CANCEL_CURRENT, false));
                            final AlarmManager alarmManager = (AlarmManager) FlipboardManager.getInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);
                            alarmManager.cancel(pi);
                        }
                    }
                }
            }
        });
    }
}
