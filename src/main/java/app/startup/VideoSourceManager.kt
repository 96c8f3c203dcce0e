/*
 * Decides how a video URL should be played and keeps a set of video cookies fresh in global
 * settings preferences. resolvePlayerType checks for YouTube first, then for native playback via
 * isAllowedVideo and the config's extension and MIME lists, and otherwise falls back to a web view
 * unless the host matches the service's own domain. refreshCookies fetches Set-Cookie headers on
 * IO schedulers with retries and passes the result to CookieSaver. The set and timestamp that
 * CookieSaver stores are what savedCookies and the one-day freshness check read.
 */
package app.startup

import android.net.Uri
import app.messaging.NoOpConsumer
import flipboard.service.FlipboardManager
import flipboard.service.ConfigManager
import flipboard.service.SettingsPrefs
import java.util.concurrent.TimeUnit
import okhttp3.Request
import util.RxUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer

object VideoSourceManager {

 private val FETCH_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1)

 /**
  * True when the network manager reports being online and not roaming.
  */
 @JvmStatic
 val isSignedOut: Boolean
  get() = !FlipboardManager.instance.networkManager.isOffline && !FlipboardManager.instance.networkManager.isRoaming()

 val savedCookies: Set<String>?
  get() = SettingsPrefs.getGlobalSharedPrefs().getStringSet(
   "pref_key_ftv_c_set",
   null
  )

 fun resolvePlayerType(
  url: String?,
  mimeType: String?,
  source: String?,
  sourceApp: String?
 ): VideoPlayerType {
  if (url == null) {
   return VideoPlayerType.INVALID
  }
  val parse = Uri.parse(url)
  val host = parse.host
  // A youtube source or a youtube.com host takes priority over every other rule; the app player is
  // used only when isYouTubeInstalled() returns 1.
  if (source == "youtube" || (host != null && host.contains("youtube.com"))) {
   return if (YouTubeHelper.isYouTubeInstalled() == 1) VideoPlayerType.YOUTUBE_APP else VideoPlayerType.YOUTUBE_WEBVIEW
  }
  // Any non-null sourceApp forces native playback even when the file type isn't allowed.
  if (sourceApp != null || isAllowedVideo(parse, mimeType)) {
   return VideoPlayerType.NATIVE
  }
  // Example: an unrecognized host gets WEBVIEW, but a host containing the service's own domain
  // gets INVALID.
  return if (host != null && host.contains("newsapp.example")) {
   VideoPlayerType.INVALID
  } else VideoPlayerType.WEBVIEW
 }

 fun isAllowedVideo(videoUri: Uri, mimeType: String?): Boolean {
  // A path ending with any configured extension is enough; the MIME list is checked only when no
  // extension matches.
  for (extension in ConfigManager.config.allowedVideoFileExtensions) {
   val path = videoUri.path
   if (path != null && path.endsWith(extension)) {
    return true
   }
  }
  return mimeType != null && ConfigManager.config.allowedVideoMimeTypes.contains(mimeType)
 }

 // Refetches the video cookies when forced, when none are stored or when the stored ones are older than a day.
 fun refreshCookies(force: Boolean) {
  // Users without a uid never fetch.
  if (!FlipboardManager.instance.currentUser.hasUid()) {
   return
  }
  val lastUpdated =
   SettingsPrefs.getGlobalSharedPrefs().getLong("pref_key_ftv_c_last_fetch_timestamp", 0)
  if (!force) {
   val cookies = savedCookies
   // Example: cookies fetched 25 hours ago are past the one-day interval and trigger a fetch, and
   // an empty set triggers one regardless of its age.
   if (!(cookies == null || cookies.isEmpty() || System.currentTimeMillis() - lastUpdated >= FETCH_INTERVAL_MILLIS)) {
    return
   }
  }
  RxUtils.applyIoSchedulers(
   RxUtils.retryOnError(
    Observable.fromCallable {
     val request =
      Request.Builder().url("https://c.ms.newsapp.example/c").build()
     val hashSet = LinkedHashSet<String>()
     FlipboardManager.instance.networkManager.okHttpClient.newCall(request).execute()
      .use { response ->
       val iterator: Iterator<String> =
        response.headers.values("Set-Cookie").iterator()
       while (iterator.hasNext()) {
        val value: String = iterator.next()
        // Only cookies scoped to the service's domain are kept, each cut down to the name=value
        // part before the first semicolon.
        if (value.contains("Domain=ms.newsapp.example")) {
         hashSet.add(value.split(';').get(0))
        }
       }
      }
     // An empty set is still emitted and saved, which also updates the fetch timestamp.
     hashSet.toSet()
    },
   )
  )
   .doOnNext(CookieSaver)
   .subscribe(NoOpConsumer())
 }

 enum class VideoPlayerType(val usageName: String) {
  NATIVE("watchview"),
  YOUTUBE_API("youtubeApi"),
  YOUTUBE_APP("youtubeApp"),
  YOUTUBE_WEBVIEW("youtubeWebview"),
  WEBVIEW("webview"),
  INVALID("invalid");
 }

 /**
  * Writes the cookie set and the fetch time in one edit, so the timestamp matches the stored set.
  */
 private object CookieSaver : Consumer<Set<String>> {
  fun saveCookies(set: Set<String>) {
   val edit = SettingsPrefs.getGlobalSharedPrefs().edit()
   edit.putStringSet("pref_key_ftv_c_set", set)
   edit.putLong("pref_key_ftv_c_last_fetch_timestamp", System.currentTimeMillis())
   edit.apply()
  }

  override fun accept(set: Set<String>) {
   saveCookies(set)
  }
 }
}
