/*
 * Forwards the data map of each Firebase push message, and each refreshed registration token, to
 * PushMessageHandler.
 */
package flipboard.fcm

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import push.PushMessageHandler

class FlipboardFcmMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Handling is posted to the main looper, so PushMessageHandler.handleMessage runs on the
        // UI thread rather than on the thread that delivered the callback.
        Handler(Looper.getMainLooper()).post {
            handleRemoteMessage(remoteMessage)
        }
    }

    private fun handleRemoteMessage(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        PushMessageHandler.handleMessage(this, data)
    }

    override fun onNewToken(token: String) {
        PushMessageHandler.updateToken(token)
    }
}
