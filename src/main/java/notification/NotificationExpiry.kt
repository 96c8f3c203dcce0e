package notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import flipboard.notifications.NotificationExpirationReceiver

/**
 * Notifications that stop being relevant at a given time: an alarm delivers the notification id
 * to [NotificationExpirationReceiver], which calls [cancel].
 */
object NotificationExpiry {
    const val EXTRA_NOTIFICATION_ID = "extra_notification_id"

    /**
     * Sets the alarm that removes notification [notificationId] at [expiresAtMillis] (wall clock).
     * The id is the request code, so each notification has its own alarm and scheduling the same
     * id again replaces the earlier time.
     */
    @JvmStatic
    fun schedule(context: Context, notificationId: Int, expiresAtMillis: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId,
            expiryIntent(context, notificationId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.set(AlarmManager.RTC, expiresAtMillis, pendingIntent)
    }

    /**
     * Removes notification [notificationId] and drops its expiry alarm, if one is still set.
     */
    @JvmStatic
    fun cancel(context: Context, notificationId: Int) {
        NotificationHelper.cancel(context, notificationId)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId,
            expiryIntent(context, notificationId),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        if (pendingIntent != null) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
    }

    private fun expiryIntent(context: Context, notificationId: Int): Intent =
        Intent(context, NotificationExpirationReceiver::class.java)
            .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
}
