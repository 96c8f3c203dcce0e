package flipboard.model

/** A VAST document's first ad: its impression URLs and creatives. */
class Vast(val ad: VastAd?)

class VastAd(val impression: List<String>, val creatives: List<Creative>)

class Creative(val linear: Linear?)

/** A linear (video) creative: its media files, tracking events and click URLs. */
class Linear(
    val mediaFiles: List<MediaFile>,
    val tracking: Tracking,
    val clickThrough: String?,
    val clickTracking: List<String>
)

/** One encoding of the video; width, height and bitrate are 0 when not given. */
class MediaFile(val uri: String?, val type: String?, val width: Int, val height: Int, val bitrate: Int)
