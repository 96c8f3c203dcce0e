package jobs

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import flipboard.fcm.FlipboardFcmMessagingService
import flipboard.service.ConfigManager
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import android.widget.TextView
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import flipboard.widget.FlipboardWidgetMedium
import network.FlapServerFixture
import network.idleMainUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import res.LayoutIds
import res.ViewIds
import start.AppStart

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val fixture = FlapServerFixture()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    /** Points the app at the server and signs a new user in, with first launch done. */
    private fun signedIn(): String {
        AppStart.pointAtServer(fixture)
        val uid = fixture.signUp("bg@example.com", "Background User")
        FlipboardManager.instance.switchUser(UserSession(uid))
        FlipboardManager.instance.clearFirstLaunch()
        return uid
    }

    /** Puts items (JSON objects) on top of a section of the server. */
    private fun seed(sectionId: String, itemsJson: String) {
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/test/sections?id=" +
            java.net.URLEncoder.encode(sectionId, "UTF-8"))
            .post(itemsJson.toRequestBody("application/json".toMediaType())).build())
    }

    /** N2: a push message shows a notification with its title and text; its expiry alarm removes it. */
    @Test
    fun n2_pushMessageShowsANotificationThatExpires() {
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()
        val expires = System.currentTimeMillis() / 1000 + 3600
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("alert", "Your magazine has a new follower"); putString("title", "Flipboard")
            putString("id", "1234"); putString("expires", expires.toString())
        }))
        idleMainUntil(1_000) { false }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = notifications.getNotification(1234)!!
        assertEquals("Your magazine has a new follower", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Flipboard", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(expires * 1000, alarm.triggerAtTime)
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        idleMainUntil(1_000) { false }
        assertNull(notifications.getNotification(1234))
    }

    /** N2 rules: a message without text, or already expired, shows nothing. */
    @Test
    fun n2_pushMessagesWithoutTextOrExpiredAreDropped() {
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "No text") }))
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("alert", "Old news"); putString("expires", (System.currentTimeMillis() / 1000 - 60).toString())
        }))
        idleMainUntil(1_000) { false }
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

}
