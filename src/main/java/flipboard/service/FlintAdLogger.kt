/*
 * Writes each received ad response as JSON to the Crashlytics log, but only when the current
 * user's uid is in the configured debug-user list; fetchSectionAds attaches it with doOnNext.
 */
package flipboard.service

import com.google.firebase.crashlytics.FirebaseCrashlytics
import flipboard.model.FlintObject
import io.reactivex.rxjava3.functions.Consumer
import json.JsonUtil

object FlintAdLogger : Consumer<FlintObject> {
    override fun accept(it: FlintObject) {
        if (ConfigProvider.current().getDebugUsers().contains(FlipboardManager.instance.currentUser.uid)) {
            JsonUtil.toJsonString(it)?.let { firebaseJson ->
                FirebaseCrashlytics.getInstance().log("Flint Ad Received - $firebaseJson")
            }
        }
    }
}
