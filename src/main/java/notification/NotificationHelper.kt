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
}
