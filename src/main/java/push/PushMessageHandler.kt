package push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.messaging.NoOpConsumer
import flipboard.service.FlipboardManager
import notification.NotificationExpiry
import notification.NotificationHelper
import res.StringIds
import util.applySchedulers

/**
 * Turns the data payload of a push message into a system notification, and keeps the push token
 * and registers it with the server for the current user.
 *
 * Payload keys read: "alert" (the text; a message without it shows nothing), "title", "actionURL"
 * (opened on tap, usually a flipboard:// link; without it the tap opens the app), "id" (the
 * notification id; otherwise the next free one), "usage_event_type" (reported with the tap) and
 * "expires" (seconds since the epoch after which the notification is removed).
 */
object PushMessageHandler {
    const val CHANNEL_ID = "general_flipboard"

    private const val PREFS_NAME = "push_messages"
    private const val KEY_NEXT_ID = "next_notification_id"

    // Fixed ids below this are used by the app's own notifications (reminder, saved image).
    private const val FIRST_PUSH_ID = 1000

    fun handleMessage(context: Context, data: Map<String, String>) {
        val alert = data["alert"]
        if (alert.isNullOrBlank()) {
            return
        }
        val nowMillis = System.currentTimeMillis()
        val expiresAtMillis = data["expires"]?.toLongOrNull()?.let { it * 1000L }
        // A message that has already expired is not shown at all.
        if (expiresAtMillis != null && expiresAtMillis <= nowMillis) {
            return
        }
        val notificationId = data["id"]?.toIntOrNull() ?: nextNotificationId(context)

        val tapIntent = data["actionURL"]?.takeIf { it.isNotBlank() }
            ?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).setPackage(context.packageName) }
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        // The activity that handles the tap reads these to report the click and cancel the
        // notification.
        tapIntent.putExtra(NotificationExpiry.EXTRA_NOTIFICATION_ID, notificationId)
        tapIntent.putExtra("extra_notification_usage", Bundle().apply {
            putLong("timeReceived", nowMillis)
            data["usage_event_type"]?.let { putString("type", it) }
        })
        tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val contentIntent = PendingIntent.getActivity(
            context, notificationId, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        NotificationHelper.ensureChannel(context, CHANNEL_ID, StringIds.push_channel_general)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentText(alert)
            .setStyle(NotificationCompat.BigTextStyle().bigText(alert))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setWhen(nowMillis)
        data["title"]?.takeIf { it.isNotBlank() }?.let { builder.setContentTitle(it) }
        NotificationManagerCompat.from(context).notify(notificationId, builder.build())

        if (expiresAtMillis != null) {
            NotificationExpiry.schedule(context, notificationId, expiresAtMillis)
        }
    }

    /**
     * The newest push token, as handed over by the messaging service; null until one arrives.
     */
    @Volatile
    var token: String? = null
        private set

    fun updateToken(token: String) {
        this.token = token
        FlipboardManager.instance.flapClient.api.registerNotification(token).applySchedulers().subscribe(NoOpConsumer())
    }

    private fun nextNotificationId(context: Context): Int {
        val prefs = prefs(context)
        val id = prefs.getInt(KEY_NEXT_ID, FIRST_PUSH_ID)
        // Wraps back to the first push id rather than running into negative ids.
        val next = if (id == Int.MAX_VALUE) FIRST_PUSH_ID else id + 1
        prefs.edit().putInt(KEY_NEXT_ID, next).apply()
        return id
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
