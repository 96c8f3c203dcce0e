/*
 * Drives a step-by-step flow for flipping content into a magazine: stepState moves through
 * CreateStep screens, and statusFlow tracks the content being flipped, starting at Idle and moving
 * through fetching or uploading to a success, uploaded or fallback status. Web links are resolved
 * through FlapApi and decoded into FlipResult, while picked images are decoded with Coil, written
 * to a file, given a reserved name and uploaded. Submission reads the current status to choose the
 * image URL and title, sets submittingState, and hands the work to continuation classes on
 * Dispatchers.IO. Failure callbacks are delivered on Dispatchers.Main, and Compose state flags
 * back the read-only properties the UI observes.
 */
package com.flipboard.flip_compose.viewmodel

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zentafen.FlipListener
import app.feed.item.MentionTracker
import app.feed.item.SourceService
import app.net.CallResult
import app.reporting.ExceptionReporter
import coil.ComponentRegistry
import coil.ImageLoader
import android.graphics.drawable.ScaleDrawable
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.size.Scale
import com.flipboard.data.models.Magazine
import com.flipboard.flip_compose.R
import flipmodel.FlipResult
import common.DateParser
import common.ImageLoaderComponents
import flipcompose.FlippingPage
import json.JsonProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import network.FlapApi
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import app.flip.FlipRequests
import storage.RxUtils
import text.HtmlDecoder
import user.UserInfoProvider
import user.UserRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

class ZentaFenViewModel(
    private val flapService: FlapApi,
    private val flipComposeProvider: FlippingPage,
    val currentUserName: () -> String?,
    val getAvatarUrl: (String) -> String?,
    val userRepository: UserRepository,
    val isCurrentUserEmailVerified: () -> Boolean,
    private val userInfoProvider: UserInfoProvider,
    private val crashLogger: ExceptionReporter
) : ViewModel() {

    /**
     * Current screen of the flow, which starts at SelectMagazines; goBackStep and the show and
     * select methods are the only writers here.
     */
    val stepState: MutableStateFlow<CreateStep> =
        MutableStateFlow(CreateStep.SelectMagazines)
    /**
     * Set to true as soon as a submit starts, so canSubmit and goBackStep refuse further actions
     * until something clears it.
     */
    val submittingState: MutableStateFlow<Boolean> =
        MutableStateFlow(false)
    /**
     * Status of the content being flipped, which later steps read back: submitFlip and
     * fetchMagazines pick the image URL and title from whichever status is current.
     */
    val statusFlow: MutableStateFlow<FlipRequests> =
        MutableStateFlow(FlipRequests.Idle)
    /**
     * Cleared together with the status by clearStatus.
     */
    var imageUri: Uri? = null
    var urlText: String? = null
    private var flipComposeListener: FlipListener? = null
    /**
     * Holds one id after selectMagazineId, or whatever list setMagazineIds last stored.
     */
    private var magazineIds: List<String> = emptyList()

    /**
     * Held in Compose state so screens reading the public getters below recompose when the setters
     * change them.
     */
    private var contentReadyState by mutableStateOf(false)
    private var uploadingState by mutableStateOf(false)
    private var magazineRestrictedState by mutableStateOf(false)
    val isContentReady: Boolean get() = contentReadyState
    val isUploading: Boolean get() = uploadingState
    val hasMagazineRestriction: Boolean get() = magazineRestrictedState

    fun setContentReady(ready: Boolean) {
        contentReadyState = ready
    }

    fun setUploading(value: Boolean) {
        uploadingState = value
    }

    fun setMagazineRestricted(value: Boolean) {
        magazineRestrictedState = value
    }

    /**
     * Null whenever urlText is null; otherwise the text as formatted by flipComposeProvider.
     */
    val displayUrl: String?
        get() = urlText?.let(flipComposeProvider::formatUrl)

    /**
     * Returns a content Uri for a new JPEG in the app's external pictures folder, or null if that
     * folder is unavailable or the file cannot be created.
     */
    fun createTempImageUri(context: Context): Uri? {
        val picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return null
        val filePrefix = "temp_image_"
        // Deletes every earlier file with the same prefix, so at most one temp image from this
        // method is left behind.
        val expired = picturesDir.listFiles { _, name -> name.startsWith(filePrefix) }
        expired?.forEach { file -> file.delete() }

        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(Date())
        // createTempFile appends its own random part after this trailing underscore, then ".jpg",
        // so names stay unique even within one millisecond.
        val imagePath = filePrefix + timestamp + "_"

        return try {
            File.createTempFile(imagePath, ".jpg", picturesDir).apply {
                deleteOnExit()
            }
        } catch (e: IOException) {
            null
        }?.let { tempFile ->
            val authority = context.resources.getString(R.string.file_provider_authority)
            FileProvider.getUriForFile(context, authority, tempFile)
        }
    }

    fun showAddCaption() {
        stepState.value = CreateStep.AddCaption
    }

    fun showSelectUrl() {
        stepState.value = CreateStep.SelectUrl
    }

    /**
     * Chooses between resolving the URL on the server and using the fields the caller already has.
     */
    fun zentaFen(
        url: String,
        flipTitle: String?,
        flipDescription: String?,
        authorName: String?,
        authorUsername: String?,
        authorAvatarUrl: String?,
        imageUrl: String?,
        type: String?,
        publishedAt: String?,
        mediaType: String?,
        service: String?,
        updatedAt: Long
    ) {
        // Status and image items are flipped as they are, except those coming from Twitter
        val isStatusOrImage = (type == "status" || type == "image") && service != SourceService.twitter.name

        // Resolves the URL only when the item is not a status or image and has no description. For
        // example, type "article" with a null description and a non-empty URL goes to
        // selectWebsite. A Twitter "status" also counts as not status or image, so it resolves too
        // when its description is null.
        if (!isStatusOrImage && flipDescription == null && url.isNotEmpty()) {
            selectWebsite(url)
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                handleExistingArticle(
                    isStatusOrImage,
                    type,
                    url,
                    publishedAt,
                    authorUsername,
                    authorAvatarUrl,
                    authorName,
                    imageUrl,
                    mediaType,
                    updatedAt,
                    flipTitle,
                    flipDescription
                )
            }
        }
    }

    private suspend fun handleExistingArticle(
        isStatusOrImage: Boolean,
        type: String?,
        url: String,
        publishedAt: String?,
        authorUsername: String?,
        authorAvatarUrl: String?,
        authorName: String?,
        imageUrl: String?,
        mediaType: String?,
        updatedAt: Long,
        flipTitle: String?,
        flipDescription: String?
    ) {
        // Emits the caller's own values as a Success, with no network call.
        statusFlow.emit(
            FlipRequests.Success(
                url,
                flipTitle,
                flipDescription,
                authorName,
                imageUrl,
                authorUsername,
                authorAvatarUrl,
                updatedAt
            )
        )
    }

    /**
     * Runs on IO, so imageUri and the status are reset shortly after the call returns, not during
     * it.
     */
    fun clearStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            imageUri = null
            statusFlow.emit(FlipRequests.Idle)
        }
    }

    /**
     * Returns true when the caller may close the flow, and false when the back press was handled
     * here by moving to an earlier step. While a submit is running it returns false and changes
     * nothing.
     */
    fun goBackStep(): Boolean {
        if (submittingState.value) return false

        return when (stepState.value) {
            CreateStep.SelectMagazines -> true
            CreateStep.SelectContent -> {
                // Once content is ready, back leaves the flow instead of returning to magazine
                // selection.
                if (isContentReady) true
                else {
                    stepState.value = CreateStep.SelectMagazines
                    false
                }
            }
            CreateStep.SelectUrl -> {
                stepState.value = CreateStep.SelectContent
                false
            }
            CreateStep.AddCaption -> {
                stepState.value = CreateStep.SelectMagazines
                false
            }
        }
    }

    fun showSelectMagazines() {
        stepState.value = CreateStep.SelectMagazines
    }

    fun resetToMagazines() {
        stepState.value = CreateStep.SelectMagazines
    }

    /**
     * A selectable magazine changes nothing here. A restricted one raises the restriction flag and
     * opens the resend-email prompt.
     */
    fun onMagazineSelected(magazine: Magazine) {
        if (!canSelectMagazine(magazine)) {
            setMagazineRestricted(true)
            resendEmailDialogState = true
        }
    }

    fun isMagazineSelectable(magazine: Magazine): Boolean =
        canSelectMagazine(magazine)

    /**
     * Only magazines that need a verified email are blocked, and only for users whose email is not
     * verified.
     */
    private fun canSelectMagazine(magazine: Magazine): Boolean =
        !magazine.requiresVerifiedEmail || isCurrentUserEmailVerified()

    fun onUrlEntered(url: String) {
        selectWebsite(url)
        stepState.value = CreateStep.SelectContent
    }

    /**
     * A null id is ignored. Otherwise this stores a single-item id list, marks content ready and
     * moves to SelectContent.
     */
    fun selectMagazineId(magazineId: String?) {
        if (magazineId != null) {
            setContentReady(true)
            stepState.value = CreateStep.SelectContent
            magazineIds = listOf(magazineId)
        }
    }

    /**
     * Emits Uploading, optionally waits 2 seconds, then resizes, reserves a name and uploads. On
     * success it emits ImageUploaded with the server URL and the decoded drawable.
     */
    fun uploadSelectedImage(
        context: Context,
        imageUri: Uri,
        shouldDelay: Boolean,
        onComplete: (Throwable?) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            statusFlow.emit(FlipRequests.Uploading)
            if (shouldDelay) {
                delay(2000)
            }
            var success = false

            try {
                val resizeResult = resizeImage(context, imageUri)
                val file = resizeResult.imageFile
                val mimeType = resizeResult.mimeType
                val drawable = resizeResult.drawable
                // All three parts of the resize result must be present, and the drawable's
                // intrinsic width and height are sent as the image size.
                if (file != null && mimeType != null && drawable != null) {
                    val name = reserveUrl()
                    if (!name.isNullOrEmpty()) {
                        val responseUrl =
                            uploadImage(file, mimeType, drawable.intrinsicWidth, drawable.intrinsicHeight, name)
                        if (responseUrl != null) {
                            statusFlow.emit(FlipRequests.ImageUploaded(responseUrl, drawable))
                            success = true
                        }
                    }
                }
                // Any missing piece (resize output, reserved name or upload URL) clears the status
                // and calls onComplete with null on Main, without an error.
                if (!success) {
                    launch(Dispatchers.Main) {
                        clearStatus()
                        onComplete(null)
                    }
                }
            } catch (throwable: Throwable) {
                // Exceptions take the same path but pass the throwable to onComplete.
                launch(Dispatchers.Main) {
                    clearStatus()
                    onComplete(throwable)
                }
            }
        }
    }

    /**
     * Yields the reserved name only for a successful call whose body reports success; every other
     * outcome is null.
     */
    private suspend fun reserveUrl(): String? {
        val callResult = flapService.reserveUrl()
        return when (callResult) {
            is CallResult.Success -> {
                val body = callResult.body
                if (body?.isSuccess == true) body.result else null
            }
            else -> null
        }
    }

    /**
     * Produces a drawable, a file holding the image bytes and their MIME type; an empty
     * ResizeImageResult means failure.
     */
    private suspend fun resizeImage(context: Context, imageUri: Uri): ResizeImageResult {
        val imageResult = try {
            executeImageRequest(context, imageUri)
        } catch (throwable: Throwable) {
            // Any failure other than cancellation becomes a null result, which ends as an empty
            // ResizeImageResult below.
            if (throwable !is CancellationException) {
                null
            } else {
                // sleep and retry
                delay(2000L) // 2 seconds
                executeImageRequest(context, imageUri)
            }
        }

        val drawable = imageResult?.drawable
        return when {
            // Bitmaps are re-encoded as JPEG at quality 100 from the decoded, size-limited bitmap
            // and saved to a new file.
            drawable is BitmapDrawable -> {
                val bitmap = drawable.bitmap ?: return ResizeImageResult()
                val outputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                val jpegFile = RxUtils.createFile(context, "jpg")
                // If no file could be created, the result still carries a null file, so the caller
                // skips the upload.
                if (jpegFile != null) {
                    jpegFile.outputStream().use { outputStream.writeTo(it) }
                }
                ResizeImageResult(drawable, jpegFile, "image/jpeg")
            }
            // Other drawables are not re-encoded: the original bytes are copied from the Uri, with
            // the extension taken from the resolver's MIME type, or "tmp" if there is none.
            drawable != null -> {
                val mimeType = context.contentResolver.getType(imageUri)
                val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                val outputFile = RxUtils.createFile(context, extension ?: "tmp")
                context.contentResolver.openInputStream(imageUri)?.use { input ->
                    if (outputFile != null) {
                        outputFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                } ?: return ResizeImageResult()
                // Unwraps a ScaleDrawable so the caller reads the inner drawable's intrinsic size.
                val outputDrawable = if (drawable is ScaleDrawable) {
                    drawable.drawable
                } else {
                    drawable
                }
                ResizeImageResult(outputDrawable, outputFile, mimeType)
            }
            else -> ResizeImageResult()
        }
    }

    /**
     * Asks Coil to fit the image inside a 1024 by 1024 box, so a 4000 by 3000 photo is requested
     * at 1024 by 768.
     */
    private fun buildImageRequest(context: Context, uri: Uri): ImageRequest {
        return ImageRequest.Builder(context)
            .data(uri)
            .size(1024)
            .scale(Scale.FIT)
            .build()
    }

    /**
     * A new ImageLoader is built on every call, with the decoders that ImageLoaderComponents adds.
     */
    private suspend fun executeImageRequest(context: Context, uri: Uri): ImageResult {
        val componentsBuilder = ComponentRegistry.Builder()
        ImageLoaderComponents.addDecoders(componentsBuilder)
        val imageLoader = ImageLoader.Builder(context).components(
            componentsBuilder.build()
        ).build()
        return imageLoader.execute(buildImageRequest(context, uri))
    }

    /**
     * Sends the file with its size and the reserved name. It returns the URL from a successful
     * body, and null otherwise.
     */
    private suspend fun uploadImage(
        imageFile: File,
        mimeType: String,
        width: Int,
        height: Int,
        nameReservation: String
    ): String? {
        val requestBody = imageFile.asRequestBody(mimeType.toMediaType())
        val callResult = flapService.getImageUrl(width, height, nameReservation, requestBody)
        return when (callResult) {
            is CallResult.Success -> {
                val body = callResult.body
                if (body?.isSuccess == true) body.result else null
            }
            else -> null
        }
    }

    /**
     * True if the device has any camera, front or back.
     */
    fun hasCamera(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    /**
     * Resolves a URL on IO, emitting Fetching first and then either Success or UrlFallback.
     */
    fun selectWebsite(url: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val fallbackTitle = url.toHttpUrlOrNull()?.topPrivateDomain() ?: "URL"
            statusFlow.emit(FlipRequests.Fetching)

            val callResult = flapService.resolveFlipusUrl(url)
            // Only a Failure emits the fallback here; any other non-success result returns without
            // emitting, so the status stays Fetching.
            if (callResult !is CallResult.Success) {
                if (callResult is CallResult.Failure) {
                    statusFlow.emit(FlipRequests.UrlFallback(fallbackTitle))
                }
                return@launch
            }

            val body = callResult.body
            var emitted = false
            val resourceId = body?.flus?.id
            val hasFlips = body?.flus?.success ?: false
            // The body must name a resource id, report success and contain that id in its items
            // before anything is decoded.
            if (resourceId != null && hasFlips) {
                val resourcesMap = body?.items
                if (resourcesMap != null && resourcesMap.containsKey(resourceId)) {
                    val rawResource = resourcesMap.getValue(resourceId)
                    val flipResult = try {
                        JsonProvider.instance().decodeFromJsonElement(FlipResult.serializer(), rawResource)
                    } catch (throwable: SerializationException) {
                        crashLogger.reportException(throwable, rawResource.toString())
                        null
                    }
                    val flipId = flipResult?.id
                    if (flipResult != null && !flipId.isNullOrBlank()) {
                        emitted = true
                        val title = flipResult.title?.let(HtmlDecoder::decode)
                        val description = flipResult.description?.let(HtmlDecoder::decode)
                        val authorName = flipResult.authorName?.let(HtmlDecoder::decode)
                        val authorUsername = flipResult.authorUsername?.let(HtmlDecoder::decode)
                        val authorAvatarUrl = flipResult.authorAvatarUrl?.let(HtmlDecoder::decode)
                        val updatedAt = flipResult.date
                        val publishDate = DateParser.parse(updatedAt?.value)
                        val coverImage = flipResult.images?.firstOrNull()
                        // Uses the largest image that is present: large, then medium, small and
                        // thumbnail.
                        val imageUrl = coverImage?.large?.url ?: coverImage?.medium?.url ?: coverImage?.small?.url ?: coverImage?.thumbnail?.url
                        statusFlow.emit(
                            FlipRequests.Success(
                                flipId,
                                title,
                                description,
                                authorName,
                                imageUrl,
                                authorUsername,
                                authorAvatarUrl,
                                publishDate
                            )
                        )
                    }
                }
            }

            // Any path that did not emit Success falls back to the domain title.
            if (!emitted) {
                statusFlow.emit(FlipRequests.UrlFallback(fallbackTitle))
            }
        }
    }

    /**
     * While not already submitting, submission is allowed either to retry a Failed status, or when
     * text is present and nothing is loading or uploading.
     */
    fun canSubmit(mentionsString: MentionTracker): Boolean =
        (!submittingState.value && statusFlow.value is FlipRequests.Failed) ||
            (!submittingState.value && mentionsString.text.isNotBlank() && !(statusFlow.value is FlipRequests.Loading || statusFlow.value is FlipRequests.Uploading))

    /**
     * Sets submittingState before launching, so the UI is blocked at once.
     */
    fun submitFlip(
        magazine: Magazine?,
        inputMentionsString: MentionTracker,
        myMagazineItems: List<Magazine>,
        contributorMagazineItems: List<Magazine>,
        onComplete: (Throwable?) -> Unit
    ) {
        submittingState.value = true

        val currentStatus = statusFlow.value
        // Image URL comes from an ImageSelected, ImageUploaded or Success status, and is null for
        // any other status.
        val imageUrlToPost = (currentStatus as? FlipRequests.ImageSelected)?.url
            ?: (currentStatus as? FlipRequests.ImageUploaded)?.url ?: (currentStatus as? FlipRequests.Success)?.url
        // Title is the Failed status message, which is what lets canSubmit retry a failure; any
        // other status gives an empty title.
        val title = (currentStatus as? FlipRequests.Failed)?.message ?: ""

        viewModelScope.launch(Dispatchers.IO) {
            submitContentForFlip(inputMentionsString, imageUrlToPost, title, magazine, myMagazineItems, contributorMagazineItems, onComplete)
        }
    }

    private suspend fun submitContentForFlip(
        inputMentionsString: MentionTracker,
        imageUrl: String?,
        title: String,
        magazine: Magazine?,
        myMagazineItems: List<Magazine>,
        contributorMagazineItems: List<Magazine>,
        onComplete: (Throwable?) -> Unit
    ) {
        // A null image URL becomes an empty string.
        SubmitContentForFlipContinuation(
            inputMentionsString, this, title, imageUrl ?: "", magazine, myMagazineItems, contributorMagazineItems, onComplete
        ).invokeSuspend(viewModelScope)
    }

    /**
     * Same status reading as submitFlip, but the item goes into a newly created magazine once the
     * magazines are reloaded.
     */
    fun fetchMagazines(
        title: String?,
        inputMentionsString: MentionTracker,
        getAllMagazines: suspend () -> List<Magazine>,
        onComplete: (Throwable?) -> Unit
    ) {
        submittingState.value = true

        val currentStatus = statusFlow.value
        val imageUrlToPost = (currentStatus as? FlipRequests.ImageSelected)?.url
            ?: (currentStatus as? FlipRequests.ImageUploaded)?.url ?: (currentStatus as? FlipRequests.Success)?.url
        val magTitle = (currentStatus as? FlipRequests.Failed)?.message ?: ""

        viewModelScope.launch(Dispatchers.IO) {
            flipItemIntoNewMagazine(inputMentionsString, getAllMagazines, imageUrlToPost, magTitle, title, onComplete)
        }
    }

    private suspend fun flipItemIntoNewMagazine(
        inputMentionsString: MentionTracker,
        getAllMagazines: suspend () -> List<Magazine>,
        imageUrlToPost: String?,
        magTitle: String,
        title: String?,
        onComplete: (Throwable?) -> Unit
    ) {
        var loadedMagazines: List<Magazine> = emptyList()
        // Loads the magazines, catching any failure so it can be reported through onComplete.
        val error = try {
            loadedMagazines = getAllMagazines()
            null
        } catch (throwable: Throwable) {
            throwable
        }
        // title is the id of the magazine just created; the item is flipped into it once it is in
        // the loaded list.
        if (error != null || title == null) {
            // On error or a null title, submittingState is cleared on Main and onComplete receives
            // the error, or null when only the title is missing.
            withContext(Dispatchers.Main) {
                submittingState.value = false
                onComplete(error)
            }
            return
        }
        FlipItemIntoNewMagazineContinuation(
            inputMentionsString, { loadedMagazines }, this, magTitle, imageUrlToPost ?: "", title, onComplete
        ).invokeSuspend(viewModelScope)
    }

    fun setFlipComposeListener(flipComposeListener: FlipListener) {
        this.flipComposeListener = flipComposeListener
    }

    fun getFlipComposeListenerOrNull(): FlipListener? = flipComposeListener

    internal fun getMagazineIds(): List<String> = magazineIds

    internal fun getFlapService(): FlapApi = flapService

    internal fun getUserInfoProvider(): UserInfoProvider = userInfoProvider

    fun setMagazineIds(magazineIds: List<String>) {
        this.magazineIds = magazineIds
    }

    fun cancelFlip() {
        // Does nothing if no listener has been set.
        flipComposeListener?.onDismissed()
    }

    /**
     * All fields default to null, which is the failure value; uploadSelectedImage proceeds only
     * when all three are set.
     */
    private data class ResizeImageResult(
        val drawable: Drawable? = null,
        val imageFile: File? = null,
        val mimeType: String? = null
    )

    fun setCreatedCallback(onCreatedCallback: (String) -> Unit) {
        /**
         * Hands the callback to the listener's onGalleNex; does nothing if no listener is set.
         */
        flipComposeListener?.onGalleNex(onCreatedCallback)
    }

    fun resendEmailVerification() {
        viewModelScope.launch {
            flapService.resendLastEmailConfirmation()
        }
    }

    /** The prompt to resend the confirmation email, shown when a magazine needs a verified email. */
    private var resendEmailDialogState by mutableStateOf(false)

    fun isResendEmailDialogVisible(): Boolean = resendEmailDialogState

    fun setResendEmailDialogVisible(visible: Boolean) {
        resendEmailDialogState = visible
    }

    /**
     * Syncs only when the current user is not yet verified.
     */
    fun syncCurrentUser() {
        viewModelScope.launch {
            if (!isCurrentUserEmailVerified()) {
                userRepository.syncCurrentUser()
            }
        }
    }

    /**
     * The flow starts at SelectMagazines. SelectContent follows a magazine choice, SelectUrl goes
     * back to SelectContent, and AddCaption goes back to SelectMagazines.
     */
    enum class CreateStep {
        SelectMagazines,
        SelectContent,
        SelectUrl,
        AddCaption
    }
}
