package app.startup

import com.google.firebase.messaging.FirebaseMessaging

/**
 * Asks Firebase for this install's push token; the callback gets null when there is none.
 */
object PushTokenFetcher {
    fun fetchToken(callback: (String?) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            callback(if (task.isSuccessful) task.result else null)
        }
    }
}
