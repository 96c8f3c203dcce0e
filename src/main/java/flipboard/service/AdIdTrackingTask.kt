/*
 * A task that builds one app-enter usage event and submits it. The event carries the target id
 * and, when Google Play services can supply one, the advertising id and its limit-tracking flag.
 * It also takes the manager's pending source name and source version and clears both, so each
 * value goes out with only one event. The event is submitted even when the advertising id lookup
 * fails.
 */
package flipboard.service

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import flipboard.toolbox.usage.UsageEvent
import java.io.IOException

internal class AdIdTrackingTask(
    private val targetId: String,
    private val manager: FlipboardManager
) : () -> Unit {
    override fun invoke() {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
        event.set(UsageEvent.CommonEventData.target_id, targetId)
        try {
            // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not be called on the main
            // thread, so invoke has to run on a background thread.
            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(manager.appContext)
            event.set("ads_tracking_id", advertisingIdInfo.id)
            event.set("limit_ads_tracking", advertisingIdInfo.isLimitAdTrackingEnabled)
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e2: GooglePlayServicesNotAvailableException) {
            // When Play services is missing or needs repair, the only effect here is setting
            // activityResumed. The event still goes out without the ad fields.
            manager.activityResumed = true
        } catch (e3: GooglePlayServicesRepairableException) {
            manager.activityResumed = true
        }
        if (manager.sourceName != null) {
            event.set(UsageEvent.CommonEventData.nav_from, manager.sourceName)
            // Cleared after use, so a later event does not repeat the same nav_from.
            manager.sourceName = null
        }
        // Unlike sourceName, this value is set even when null, and it is always cleared
        // afterwards.
        event.set(UsageEvent.CommonEventData.url, manager.sourceVersion)
        manager.sourceVersion = null
        event.submit()
    }
}
