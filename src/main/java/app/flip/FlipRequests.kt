package app.flip

import android.graphics.drawable.Drawable

/**
 * State of the content picked for a flip in the composer: what is being fetched or uploaded, what
 * was found for a link, and the parameters sent when the flip is posted.
 */
sealed class FlipRequests {
    /** Nothing picked yet. */
    object Idle : FlipRequests()

    /** Picked content was dropped; the composer starts again from no content. */
    object Default : FlipRequests()

    /** A link is being resolved by the server. */
    object Fetching : FlipRequests()

    /** The post is being sent. */
    object Loading : FlipRequests()

    /** An image is being resized and uploaded. */
    object Uploading : FlipRequests()

    /** The image upload failed. */
    object UploadingError : FlipRequests()

    /** The link at [url] could not be resolved. */
    data class FetchingError(val url: String) : FlipRequests()

    /** The link could not be resolved into an item; it is flipped as a plain link under [title]. */
    data class UrlFallback(val title: String) : FlipRequests()

    /** An image at [url] is picked for the flip. */
    data class ImageSelected(val url: String) : FlipRequests()

    /** The image was uploaded to [url]; [drawable] is the decoded image. */
    data class ImageUploaded(val url: String, val drawable: Drawable) : FlipRequests()

    /** An uploaded image shown in the composer. */
    data class UploadedImage(val imageUrl: String) : FlipRequests()

    /** An uploaded image as a row of the content list. */
    data class UploadedImageParams(val imageUrl: String) : FlipRequests()

    /** The post failed; [message] is kept so it can be retried. */
    data class Failed(val message: String) : FlipRequests()

    /** A link was resolved into an item. [dateCreated] is in milliseconds, 0 or less when unknown. */
    data class Success(
        val url: String,
        val title: String?,
        val description: String?,
        val authorName: String?,
        val imageUrl: String?,
        val authorUsername: String?,
        val authorAvatarUrl: String?,
        val dateCreated: Long,
    ) : FlipRequests()

    /** An existing article picked for the flip. */
    data class ExistingArticle(
        val url: String,
        val title: String?,
        val description: String?,
        val authorName: String?,
        val imageUrl: String?,
        val authorUsername: String?,
        val authorAvatarUrl: String?,
        val dateCreated: Long,
        val sourceName: String? = null,
    ) : FlipRequests()

    /** An existing status post picked for the flip. */
    data class ExistingStatus(
        val url: String,
        val text: String?,
        val authorName: String?,
        val authorAvatarUrl: String?,
        val imageUrl: String?,
        val dateCreated: Long,
        val sourceName: String? = null,
    ) : FlipRequests() {
        val hasImage: Boolean get() = !imageUrl.isNullOrEmpty()
    }

    /** A web site entered by the user. */
    data class SelectedWebsite(
        val url: String,
        val title: String?,
        val imageUrl: String?,
        val avatarUrl: String?,
        val siteName: String?,
        val byline: String?,
        val dateCreated: Long,
    ) : FlipRequests()

    /** A new item flipped with its full content. */
    data class NewFlipParams(
        val title: String,
        val body: String,
        val isImage: Boolean,
        val author: String,
        val publisher: String,
        val caption: String,
        val credit: String,
        val thumbnail: String,
        val timestamp: Long,
    ) : FlipRequests()

    /** An existing item flipped by its id and URL. */
    data class ExistingFlipParams(
        val title: String,
        val articleId: String,
        val articleUrl: String,
        val author: String,
        val publisher: String,
        val caption: String,
        val credit: String,
        val thumbnail: String,
        val timestamp: Long,
    ) : FlipRequests()
}
