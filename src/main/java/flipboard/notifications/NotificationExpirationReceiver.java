/*
 * Cancels the notification expiry for the id carried in the broadcast.
 */
package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import notification.NotificationExpiry;

public class NotificationExpirationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("extra_notification_id", -1);
        // A missing extra defaults to -1, so this guard skips broadcasts that carry no id.
        if (id >= 0) {
            NotificationExpiry.cancel(context, id);
        }
    }
}
