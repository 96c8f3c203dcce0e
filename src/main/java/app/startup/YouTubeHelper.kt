package app.startup

import android.content.pm.PackageManager
import flipboard.service.FlipboardManager
import flipboard.util.FlipLogger

object YouTubeHelper {
    private const val YOUTUBE_PACKAGE = "com.google.android.youtube"

    /** The log of YouTube playback decisions. */
    @JvmField
    val log: FlipLogger = FlipLogger.getLogger("youtube")

    /** 1 when the YouTube app is installed and enabled, 0 otherwise. */
    @JvmStatic
    fun isYouTubeInstalled(): Int {
        return try {
            val info = FlipboardManager.instance.appContext.packageManager.getApplicationInfo(YOUTUBE_PACKAGE, 0)
            if (info.enabled) 1 else 0
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }

    /** A player fragment that starts initializing at once and reports to [listener]. */
    @JvmStatic
    fun createYouTubePlayer(listener: com.google.android.youtube.player.YouTubePlayer.OnInitializedListener): com.google.android.youtube.player.YouTubePlayerSupportFragment =
        com.google.android.youtube.player.YouTubePlayerSupportFragment.newInstance().apply { initialize("YOUR_YOUTUBE_DEVELOPER_KEY", listener) }
}
