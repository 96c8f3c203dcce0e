package app.startup

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section
import flipboard.util.FlipLogger
import res.StringIds

/**
 * Each builder returns null when no player fits, and openVideo turns that null into a toast.
 */
object VideoIntents {

    /**
     * Builds the intent that plays the given video url, either in the [YouTubePlayerActivity], the YouTube app,
     * a web view or the native [TvVideoActivity] player.
     *
     * @return The intent, or null if the url is missing or can't be played.
     */
    @JvmStatic
    fun createVideoIntent(
        context: Context,
        sourceSid: String?,
        originSectionIdentifier: String?,
        pageId: String?,
        item: FeedItem?,
        url: String?,
        navFrom: String,
        openInApp: Boolean,
        launchedFromBriefingPane: Boolean,
        flipFromSectionId: String? = null
    ): Intent? = url?.let {
        // The player is chosen from the url together with the item's mime type, service and h264
        // url. A null item leaves those three null.
        when (VideoSourceManager.resolvePlayerType(it, item?.mimeType, item?.service, item?.h264URL)) {
            // If the url has no "v" query parameter, this branch yields null and no YouTube player
            // starts.
            VideoSourceManager.VideoPlayerType.YOUTUBE_API -> Uri.parse(url).getQueryParameter("v")?.let { videoId ->
                Intent(context, YouTubePlayerActivity::class.java).apply {
                    putExtra("youtube_video_id", videoId)
                    putExtra("sid", sourceSid)
                    item?.let { putExtra("extra_current_item", it.idString) }
                    putExtra("flipboard_nav_from", navFrom)
                    putExtra("log_usage", openInApp)
                    if (item?.preselected == true) {
                        // Only preselected items carry this flag; a context that isn't a
                        // FlipboardActivity records false.
                        putExtra("launched_by_flipboard_activity", (context as? FlipboardActivity)?.launchedByFlipboard ?: false)
                    }
                    val log = YouTubeHelper.log
                    if (log.isEnabled) {
                        // The main logger logs under the bare tag, any other logger under the tag
                        // followed by its name.
                        Log.d(
                            if (log == FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + log.name,
                            "starting youtube player activity"
                        )
                    }
                }
            }
            VideoSourceManager.VideoPlayerType.YOUTUBE_APP -> try {
                Uri.parse(url).getQueryParameter("v")?.let { videoId ->
                    Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://$videoId"))
                }
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                null
            }
            // Both cases open the raw url with ACTION_VIEW and leave the choice of handler to the
            // system.
            VideoSourceManager.VideoPlayerType.YOUTUBE_WEBVIEW, VideoSourceManager.VideoPlayerType.WEBVIEW -> Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // The item's h264 url wins over the passed url when present.
            VideoSourceManager.VideoPlayerType.NATIVE -> TvVideoActivity.createIntent(
                context,
                item?.h264URL ?: it,
                item?.mimeType,
                navFrom,
                sourceSid,
                originSectionIdentifier,
                pageId,
                launchedFromBriefingPane,
                flipFromSectionId,
            )
            VideoSourceManager.VideoPlayerType.INVALID -> {
                // The url goes into the report so the failing link can be seen; the caller still
                // receives null.
                CrashReporter.reportThrowable(IllegalArgumentException("Invalid video URL"), "URL: $url")
                null
            }
        }
    }

    /**
     * Starts the intent built by [createVideoIntent], or shows an error message when none could be built.
     */
    @JvmStatic
    fun openVideo(
        context: Context,
        sourceSid: String?,
        originSectionIdentifier: String?,
        pageId: String?,
        item: FeedItem?,
        url: String?,
        navFrom: String,
        openInApp: Boolean,
        fromBriefing: Boolean,
        flipFromSectionId: String? = null,
    ) {
        // A null intent shows the error toast only for a FlipboardActivity context; other contexts get
        // no feedback.
        when (val intent = createVideoIntent(context, sourceSid, originSectionIdentifier, pageId, item, url, navFrom, openInApp, fromBriefing, flipFromSectionId = flipFromSectionId)) {
            is Intent -> context.startActivity(intent)
            else -> (context as? FlipboardActivity)?.toastHelper?.showPrimary(context.getString(StringIds.unable_to_play_video))
        }
    }

    /**
     * Launches into a full screen video experience.
     * @param videoInfo The data describing the video to play.
     */
    @JvmStatic
    fun openFullscreenVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        // Starts at once; the section id is added only when a section is given.
        Intent(context, VideoActivity::class.java).apply {
            putExtra("video_url", videoInfo.url)
            putExtra("impressionValues", videoInfo.metric_values)
            putExtra("extra_is_portrait", videoInfo.vertical)
            section?.let { putExtra("extra_section_id", it.remoteId) }
            context.startActivity(this)
        }
    }

    /**
     * Starts [VideoActivity] with a scale-up animation from [containerView] and passes the returned intent
     * to [resultListener].
     */
    fun launchAdVideo(
        activity: FlipboardActivity, containerView: View, item: FeedItem?, videoUrl: String?,
        values: AdMetricValues?, isPortrait: Boolean, vastSeekTo: Int, firedQuartileMetrics: BooleanArray,
        section: Section?, resultListener: (Intent?) -> Unit,
    ) {
        if (item != null && section != null) {
            // The item is cached under the section before launching, because the intent carries
            // only its id.
            FeedItemCache.putItemInSection(section, item)
        }
        val intent = Intent(activity, VideoActivity::class.java).apply {
            putExtra("video_url", videoUrl)
            putExtra("impressionValues", values)
            putExtra("vast_seek_to", vastSeekTo)
            putExtra("video_fired_imp", firedQuartileMetrics)
            putExtra("extra_is_portrait", isPortrait)
            putExtra("feed_item_id", item?.id)
            section?.let { putExtra("extra_section_id", it.remoteId) }
        }

        // launch the video activity, scaling up from the container view
        activity.run {
            // Request code 101. The listener receives the result data whatever the result code.
            // The animation scales up from the container's full bounds, starting at its top-left
            // corner.
            startActivityWithCallback(
                intent,
                101,
                { _, _, data -> resultListener(data) }
            )
        }
    }
}
