package notification

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import res.StringIds

/**
 * A notification built off the main thread by [createNotification] and posted under [notificationId].
 */
abstract class BaseNotification(val notificationId: Int) {

    abstract fun createNotification(context: Context, channelId: String): Observable<Notification>

    /** Builds the notification in the background and posts it on channel [channelId]. */
    fun show(context: Context, channelId: String) {
        val appContext = context.applicationContext
        NotificationHelper.ensureChannel(appContext, channelId, StringIds.push_channel_general)
        createNotification(appContext, channelId)
            .subscribeOn(Schedulers.io())
            .subscribe({ NotificationManagerCompat.from(appContext).notify(notificationId, it) }, { })
    }
}
