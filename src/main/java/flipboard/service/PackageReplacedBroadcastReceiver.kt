package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Every intent delivered here is ignored; onReceive has no side effects.
 */
class PackageReplacedBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // No action is taken when the app package is replaced.
    }
}
