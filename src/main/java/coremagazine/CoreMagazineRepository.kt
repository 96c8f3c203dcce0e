package coremagazine

import app.net.CallResult
import com.flipboard.data.models.Magazine
import network.FlapApi

/**
 * The user's magazine subscriptions: the magazines whose new posts are sent as bell
 * notifications.
 */
class CoreMagazineRepository(private val flapApi: FlapApi) {

    /** The subscribed magazines, or null when they couldn't be fetched. */
    suspend fun fetchSubscriptions(): List<Magazine>? =
        (flapApi.getBellSubscriptions() as? CallResult.Success)?.body?.items

    /** Subscribes to (or unsubscribes from) the magazines with these ids. */
    suspend fun setSubscribed(subscribed: Boolean, magazineIds: List<String>) {
        val rawSections = magazineIds.joinToString(",")
        if (subscribed) {
            flapApi.updateBellStatus(rawSections)
        } else {
            flapApi.deleteBellStatus(rawSections)
        }
    }

    suspend fun getNotificationsEnabled(magazineId: String): Boolean =
        fetchSubscriptions()?.any { it.id == magazineId } == true

    suspend fun setNotificationsEnabled(enabled: Boolean, magazineIds: List<String>) =
        setSubscribed(enabled, magazineIds)
}
