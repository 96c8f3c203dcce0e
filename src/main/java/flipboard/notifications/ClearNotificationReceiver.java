/*
 * Cancels the notification whose id arrives in the broadcast's "extra_clear_id" extra.
 */
package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import notification.NotificationHelper;

public class ClearNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The cancel is posted to the main looper, so it runs on the main thread after onReceive
        // has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A missing extra yields -1, which is still passed to cancel.
                int notificationId = intent.getIntExtra("extra_clear_id", -1);
                NotificationHelper.cancel(context, notificationId);
            }
        });
    }
}
