package notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * Removes notifications this app has posted.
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
}
