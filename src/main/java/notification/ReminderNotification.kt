/*
 * Posts the app's reminder to finish setup as a system notification. show builds an intent that
 * names the cover screen by class, wraps it in a PendingIntent, makes sure the channel exists, and
 * then posts the notification. Because the notification id is fixed, a second show replaces the
 * first reminder instead of adding another.
 */
package notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import res.StringIds

/**
 * The reminder to finish setting up the app, posted while first launch is still pending. A tap
 * opens the first-launch cover screen, which reports the click (extra_from_reminder_notification).
 */
class ReminderNotification {

    fun show(context: Context, channelId: String) {
        // The target is given as a class-name string, so renaming the activity breaks the tap
        // without any compile error. CLEAR_TOP brings an existing cover screen forward by clearing
        // the activities above it.
        val intent = Intent()
            .setClassName(context.packageName, FIRST_LAUNCH_COVER_ACTIVITY)
            .putExtra("extra_from_reminder_notification", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code is the notification id, so FLAG_UPDATE_CURRENT reuses one PendingIntent
        // and refreshes its extras on each show.
        val contentIntent = PendingIntent.getActivity(
            context, NOTIFICATION_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channel is ensured before notify.
        NotificationHelper.ensureChannel(context, channelId, StringIds.push_channel_general)
        // One string fills the collapsed line and the expanded BigTextStyle, so long text stays
        // readable when expanded.
        val text = context.getString(StringIds.first_launch_reminder_text)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(context.getString(StringIds.first_launch_reminder_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    companion object {
        /** The id FirstLaunchReminderReceiver.cancelAlarm removes the reminder by. */
        const val NOTIFICATION_ID = 4

        private const val FIRST_LAUNCH_COVER_ACTIVITY = "flipboard.activities.FirstLaunchCoverActivity"
    }
}
