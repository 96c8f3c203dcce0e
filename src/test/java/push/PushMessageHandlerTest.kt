/*
 * Checks, under Robolectric, that PushMessageHandler.handleMessage turns a data map into a
 * notification posted under its numeric "id". It also checks that messages with no "alert", or
 * whose "expires" time has passed, post nothing. Finally it checks that the expiration and clear
 * receivers each remove the notification whose id they carry in their intent extra. Every
 * assertion reads the notification manager's Robolectric shadow.
 */
package push

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import flipboard.notifications.ClearNotificationReceiver
import flipboard.notifications.NotificationExpirationReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushMessageHandlerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Its Robolectric shadow records every posted notification, so tests fetch them back by the id
     * the message carried.
     */
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun messageWithAlertIsShownUnderItsId() {
        PushMessageHandler.handleMessage(context, mapOf("id" to "1200", "alert" to "Someone followed you", "title" to "Flipboard"))
        val shown = shadowOf(manager).getNotification(1200)
        assertNotNull(shown)
        // "android.text" is the notification's body text extra, where the alert text is expected
        // to land.
        assertEquals("Someone followed you", shown.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun messageWithoutAlertOrAlreadyExpiredShowsNothing() {
        PushMessageHandler.handleMessage(context, mapOf("id" to "1201", "title" to "no text"))
        // The expiry is compared in seconds since the epoch, so the clock's milliseconds are
        // divided by 1000 and 60 is subtracted to put it one minute in the past.
        val past = System.currentTimeMillis() / 1000 - 60
        PushMessageHandler.handleMessage(context, mapOf("id" to "1202", "alert" to "old", "expires" to past.toString()))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun expiryAndClearReceiversRemoveTheNotification() {
        // One hour ahead, so 1300 is posted and stays until the expiration receiver removes it.
        val future = System.currentTimeMillis() / 1000 + 3600
        PushMessageHandler.handleMessage(context, mapOf("id" to "1300", "alert" to "a", "expires" to future.toString()))
        PushMessageHandler.handleMessage(context, mapOf("id" to "1301", "alert" to "b"))
        assertEquals(2, shadowOf(manager).size())

        NotificationExpirationReceiver().onReceive(context, Intent().putExtra("extra_notification_id", 1300))
        assertNull(shadowOf(manager).getNotification(1300))

        ClearNotificationReceiver().onReceive(context, Intent().putExtra("extra_clear_id", 1301))
        // The main looper is drained before checking 1301, so any work the clear receiver left on
        // the main thread has run.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(manager).getNotification(1301))
    }
}
