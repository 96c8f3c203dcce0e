package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationManagerCompat

/**
 * Channels for, and removal of, the notifications this app posts.
 */
object NotificationHelper {

    /**
     * Cancels the notification shown with [notificationId]. An id that nothing was posted under
     * (such as -1 for a missing extra) cancels nothing.
     */
    @JvmStatic
    fun cancel(context: Context, notificationId: Int) {
        NotificationManagerCompat.from(context).cancel(notificationId)
    }

    /**
     * Creates notification channel [channelId] (Android 8 and later) unless it exists already, so
     * a notification posted on it is shown. An existing channel keeps the settings the user gave
     * it.
     */
    @JvmStatic
    fun ensureChannel(context: Context, channelId: String, @StringRes nameRes: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(channelId, context.getString(nameRes), NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        }
    }

    /**
     * Posts the push [message] on the general channel; a tap opens its action URL in this app (the
     * app's start screen when it has none).
     */
    @JvmStatic
    fun showNotification(context: Context, message: flipboard.model.NotificationMessage) {
        val channelId = "general_flipboard"
        ensureChannel(context, channelId, res.StringIds.push_channel_general)
        val intent = message.actionURL?.let {
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(it)).setPackage(context.packageName)
        } ?: context.packageManager.getLaunchIntentForPackage(context.packageName) ?: android.content.Intent()
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        val notificationId = (message.serviceMsgId ?: message.alert ?: "").hashCode()
        val contentIntent = android.app.PendingIntent.getActivity(
            context, notificationId, intent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        val notification = androidx.core.app.NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(message.getContentTitle(context))
            .setContentText(message.getContentText(context))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    /**
     * Asks for the permission to post notifications (Android 13 and later) when notifications are
     * not enabled yet; earlier versions need no prompt.
     */
    @JvmStatic
    fun showPushPrompt(activity: android.app.Activity) {
        if (Build.VERSION.SDK_INT >= 33 && !NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            androidx.core.app.ActivityCompat.requestPermissions(activity, arrayOf("android.permission.POST_NOTIFICATIONS"), 0)
        }
    }
}
