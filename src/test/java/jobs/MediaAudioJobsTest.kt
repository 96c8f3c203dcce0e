package jobs

import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.media.MediaBrowserServiceCompat
import com.google.android.exoplayer2.ExoPlayer
import flipboard.activities.FlipboardDreamSettings
import flipboard.gui.section.item.AudioView
import flipboard.media.MediaPlaybackService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import json.JsonUtil
import network.FlapServerFixture
import network.idleMainUntil
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.AppStart
import audio.playback.PlaybackController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MediaAudioJobsTest {
    private val fixture = FlapServerFixture()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    /**
     * Stands in for the system's media session service, which Robolectric doesn't run: a
     * controller's transport commands reach the session's callback, and the metadata the session
     * sets reaches the controllers attached with [attach].
     */
    private class SessionRelay(session: MediaSession) {
        private val controllers = mutableListOf<MediaController>()
        private var metadata: MediaMetadata? = null

        init {
            val callbacks = field(session, "mCbStub")!!
            val token = session.sessionToken
            val commands = field(token, "mBinder")
            set(token, "mBinder", relay("android.media.session.ISessionController", commands) { name, args ->
                callbacks.javaClass.methods.firstOrNull { it.name == "on" + name.replaceFirstChar(Char::uppercase) && it.parameterCount == args.size + 2 }
                    ?.invoke(callbacks, args[0], android.os.Process.myPid(), android.os.Process.myUid(), *args.drop(1).toTypedArray())
            })
            val updates = field(session, "mBinder")
            set(session, "mBinder", relay("android.media.session.ISession", updates) { name, args ->
                if (name == "setMetadata") {
                    metadata = args[0] as MediaMetadata?
                    controllers.forEach { push(it) }
                }
            })
        }

        fun attach(controller: MediaController) {
            controllers += controller
            push(controller)
        }

        private fun push(controller: MediaController) {
            shadowOf(controller).setMetadata(metadata)
            shadowOf(controller).executeOnMetadataChanged(metadata)
        }

        companion object {
            fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
            fun set(o: Any, name: String, value: Any?) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(o, value)

            /** A proxy of [iface] that shows each call to [seen], then hands it to [original]. */
            fun relay(iface: String, original: Any?, seen: (String, Array<Any?>) -> Unit): Any {
                val type = Class.forName(iface)
                return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                    val a = args ?: emptyArray()
                    if (method.declaringClass == type) seen(method.name, a)
                    if (original != null) method.invoke(original, *a) else if (method.name == "equals") false else null
                }
            }
        }
    }

    /** A WAV file of [seconds] of 8 kHz, 8-bit mono silence. */
    private fun silence(seconds: Int): ByteArray {
        val data = 8000 * seconds
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray()); putInt(16)
            putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
            put("data".toByteArray()); putInt(data); repeat(data) { put(0x80.toByte()) }
        }.array()
    }

    private fun <T> privateField(o: Any, name: String): T = @Suppress("UNCHECKED_CAST") (o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T)

    /**
     * Runs the main looper and moves the clock on (the player's thread schedules its work by it)
     * until [done], then leaves the clock where it is: the shadow audio track takes audio as fast
     * as it is written, so the player only moves on while the clock does.
     */
    private fun playUntil(done: () -> Boolean) = idleMainUntil { done() || ShadowSystemClock.advanceBy(Duration.ofMillis(20)).let { false } }

    private class Playing(val audio: AudioView, val controller: PlaybackController, val player: ExoPlayer, val audioUrl: String) {
        var reported: Pair<String?, Boolean>? = null
    }

    /**
     * An audio item's view on screen, the media service the manifest declares bound as the system
     * binds it, and a tap on the item's play button.
     */
    private fun tapPlay(): Playing {
        AppStart.pointAtServer(fixture)
        fixture.call(Request.Builder().url(fixture.server.baseUrl() + "/test/static/show.wav")
            .post(silence(240).toRequestBody("audio/wav".toMediaType())).build())
        val service = ComponentName(app, MediaPlaybackService::class.java)
        val declared = app.packageManager.resolveService(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setPackage(app.packageName), 0)
        assertEquals(service.className, declared!!.serviceInfo.name)
        val bind = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(service)
        val running = Robolectric.buildService(MediaPlaybackService::class.java, bind).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(service, running.onBind(bind))
        val relay = SessionRelay(privateField<MediaSessionCompat>(running, "session").mediaSession as MediaSession)

        val audioUrl = fixture.server.baseUrl() + "/v1/static/show.wav"
        val item = JsonUtil.parseString("""{"id":"a-1","type":"audio","title":"Morning show","audioURL":"$audioUrl",
            "sourceURL":"https://example.com/show","author":{"authorDisplayName":"Radio"}}""", FeedItem::class.java)!!
        val host = Robolectric.buildActivity(FlipboardDreamSettings::class.java).setup().get()
        val audio = LayoutInflater.from(host).inflate(res.R.layout.item_audio, FrameLayout(host), false) as AudioView
        host.setContentView(audio)
        audio.setPadded(true, false)
        audio.bind(null, Section("flipboard/topic%2Fradio", null, "Radio", "flipboard", null, false), item)
        audio.playButton.performClick()

        val controller = FlipboardManager.instance.httpClient
        idleMainUntil { privateField<MediaBrowserCompat>(controller, "mediaBrowser").isConnected }
        relay.attach(privateField<MediaControllerCompat>(controller, "mediaController").mediaController as MediaController)
        return Playing(audio, controller, privateField(running, "player"), audioUrl).apply {
            controller.addPlaybackStateListener { id, playing -> reported = id to playing }
        }
    }

    private fun shows(audio: AudioView) = shadowOf(audio.playButton.drawable).createdFromResId

    /** R8: tapping play on an audio item's view plays its audio URL through PlaybackController and MediaPlaybackService; the controller reports the item playing and the button turns to pause. */
    @Test
    fun audioItemPlays() {
        val playing = tapPlay()
        playUntil { playing.reported == ("a-1" to true) && playing.player.isPlaying }

        assertEquals("a-1" to true, playing.reported)
        assertTrue(playing.player.isPlaying)
        assertEquals(playing.audioUrl, playing.player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(240_000L, playing.player.duration)
        assertEquals(res.R.drawable.ic_pause, shows(playing.audio))
    }

    /** R8 rules: a second tap on the playing item stops it: the session ends (no item, not playing), the controller lets go of the service and the button turns back to play. */
    @Test
    fun secondTapStops() {
        val playing = tapPlay()
        playUntil { playing.reported == ("a-1" to true) && playing.player.isPlaying }
        playing.audio.playButton.performClick()
        playUntil { playing.reported == (null to false) && !playing.player.isPlaying }

        assertEquals(null to false, playing.reported)
        assertFalse(playing.player.isPlaying)
        assertFalse(privateField<MediaBrowserCompat>(playing.controller, "mediaBrowser").isConnected)
        assertEquals(res.R.drawable.ic_play, shows(playing.audio))
    }
}
