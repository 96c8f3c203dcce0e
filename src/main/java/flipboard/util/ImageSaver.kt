/*
 * Saves an item's full-size image into the device's shared image collection, then reports the
 * result with a notification, a toast or a retry dialog. `saveImageWithPermission` requests
 * storage permission first, while `saveImage` checks the item, records a usage event, shows a
 * loading dialog and starts the download. The downloaded `ResponseBody` is mapped through
 * `ImageSaveFunction`, which creates a MediaStore entry and streams the bytes into it. The
 * resulting `Uri` is then observed on the main thread by the notification and completion
 * listeners, in that order. The loading dialog is found again by its "saving_image" tag both on
 * success and on failure. On failure, `SaveErrorListener` offers a retry that calls `saveImage`
 * again.
 */
package flipboard.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View

import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.snackbar.Snackbar

import util.PendingIntentCompat
import util.getColorCompat

import app.startup.CrashReporter
import app.startup.canSaveImage

import analytics.UsageHelper

import dialogs.AlertDialogFragment
import dialogs.BaseDialogFragment
import dialogs.DialogListenerAdapter
import dialogs.LoadingDialogFragment

import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.AvatarDrawables
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import okhttp3.ResponseBody

import notification.BaseNotification

import res.ColorIds
import res.DrawableIds
import res.StringIds

import app.messaging.NoOpConsumer

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import io.reactivex.rxjava3.core.Observable

import okio.sink

import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

import java.io.IOException

/**
 * Helper object for saving full size images to the user's gallery directory
 */
object ImageSaver {
    /**
     * Its log lines appear under the main tag plus ": imageSave", and only while the logger is
     * enabled.
     */
    val logger = FlipLogger.getLogger("imageSave")

    /**
     * Runs as the `map` step of the download stream: it receives the open response body and
     * returns the `Uri` of the new gallery entry, and any exception it throws reaches
     * `SaveErrorListener` through the stream's error path.
     */
    private class ImageSaveFunction constructor(private val feedItem: FeedItem, private val activity: FlipboardActivity) : Function<ResponseBody, Uri> {

        /**
         * Provides a [ContentValues] instance which describes the image metadata.
         */
        private fun imageMetadata(responseBody: ResponseBody, displayName: String): ContentValues =
            ContentValues().apply {
                put(MediaStore.MediaColumns.TITLE, displayName)
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                responseBody.contentType()?.let { put(MediaStore.MediaColumns.MIME_TYPE, "$it") }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android Q and above the entry is inserted as pending, so other apps don't
                    // see it until the bytes are written and the flag is cleared again.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }

        override fun apply(responseBody: ResponseBody): Uri {
            // The name is the item title, or a default string, plus the current epoch
            // milliseconds, e.g. "<title>-<millis>", so repeated saves of the same item get
            // distinct names.
            val displayName = "${AvatarDrawables.getItemTitle(feedItem) ?: activity.getString(StringIds.default_image_name)}-${System.currentTimeMillis()}"
            // The body is closed whether saving succeeds or throws, and a failure to close is only
            // logged so it cannot replace the save result or the original exception.
            try {
                return responseBody.saveResponseImage(displayName)
            } finally {
                try {
                    responseBody.close()
                } catch (e: Exception) {
                    if (FlipLogger.main.isEnabled) {
                        Log.w(FlipLogger.tag, "couldn't close response body", e)
                    }
                }
            }
        }

        private fun ResponseBody.saveResponseImage(displayName: String): Uri {
            try {
                val values = imageMetadata(this, displayName)
                val contentResolver = FlipboardManager.instance.appContext.contentResolver
                // Add a specific media item.
                val collection: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Q and above address the primary external volume explicitly; older versions
                    // use the deprecated external images collection.
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    @Suppress("DEPRECATION")
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
                val uri = contentResolver.insert(collection, values)
                if (uri != null) {
                    // handle writing to the new media entry.
                    try {
                        // `use` closes the stream after the copy, even if the copy fails.
                        contentResolver.openOutputStream(uri).use { outputStream ->
                            if (outputStream == null) {
                                throw IOException("Failed to open output stream to save image")
                            }
                            // write straight from the Okio source into the output stream
                            source().readAll(outputStream.sink())
                        }
                    } catch (e: Exception) {
                        // remove the incomplete media entry before passing the failure on.
                        contentResolver.delete(uri, null, null)
                        // The half-written entry is removed before the exception is rethrown; an
                        // `IOException` is then wrapped by the outer catch, while any other
                        // exception passes through unchanged.
                        throw e
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // remove IS_PENDING now it's been written.
                        values.clear()
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        contentResolver.update(uri, values, null, null)
                    }
                    if (logger.isEnabled) {
                        Log.i(
                            if (logger === FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                            "Image saved to $uri"
                        )
                    }
                }
                // A null result from `insert` skips the write step and ends the save with this
                // exception, which the outer catch does not wrap because it is not an
                // `IOException`.
                return uri ?: throw NullPointerException("image content provider save failed")
            } catch (e: IOException) {
                if (FlipLogger.main.isEnabled) {
                    Log.w(FlipLogger.tag, "image save failed", e)
                }
                // Wrapping lets a checked I/O failure leave `apply` and reach the stream's error
                // handler.
                throw RuntimeException(e)
            }
        }
    }

    /**
     * The dialog is only shown while the activity is resumed; its "saving_image" tag is how both
     * listeners find it again to dismiss it.
     */
    private fun showSavingDialog(activity: FlipboardActivity) {
        // Display the progress bar dialog
        if (activity.isResumed) {
            LoadingDialogFragment().apply {
                setMessage(StringIds.saving_image)
                setShowCloseButton(true)
                setCancelableOnTouchOutside(false)
                show(activity.supportFragmentManager, "saving_image")
            }
        }
    }

    /**
     * Saves the full size image of the given [feedItem] to the gallery directory.
     * @param activity Activity implementing FlipboardActivity.
     * @param feedItem Reference to the FeedItem whose image is saved.
     * @param section Section this item came from. Currently only used for usage event.
     */
    @SuppressLint("MissingPermission")
    fun saveImage(activity: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // Only items with a savable image can be saved.
        if (!feedItem.canSaveImage()) {
            // An invalid item is reported and nothing else happens: no usage event, no dialog and
            // no download.
            CrashReporter.reportThrowable(IllegalStateException("Trying to save invalid image"))
            return
        }

        // Log the event for analytics.
        UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general).apply {
            section?.let { s: Section -> set(UsageEvent.CommonEventData.section_id, s.remoteId) }
            set(UsageEvent.CommonEventData.item_id, feedItem.idString)
                .set(UsageEvent.CommonEventData.item_type, feedItem.type)
                .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
                .set(UsageEvent.CommonEventData.display_style, UsageHelper.displayStyle(feedItem))
                .submit()
        }

        // Throws if the item has no largest URL.
        val imageUrl = feedItem.largestUrl!!
        // The stream's `map` step does the save, and the two `doOnNext` steps run on the main
        // thread after it in order: the notification first, then dismissing the dialog and showing
        // the toast. An error skips both and goes to the error listener.
        showSavingDialog(activity)
        // Download the image asynchronously.
        ImageLoader.createRequestFactory(activity)
            .fromUrl(imageUrl).openStream()
            .map(ImageSaveFunction(feedItem, activity))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(ImageNotificationListener(activity))
            .doOnNext(SaveCompleteListener(activity))
            .doOnError(SaveErrorListener(activity, feedItem, section))
            .subscribe(NoOpConsumer())
    }

    /** Crops the centered square of [bitmap], scaled down to at most 512px. */
    private fun cropToSquare(bitmap: Bitmap): Bitmap {
        // get sizes for each dimension
        val imageWidth = bitmap.width
        // Example: for a 1200×800 bitmap the width is larger, so `diff` is 400, the square is 800
        // wide, `xStart` is 200 and `yStart` is 0.
        val imageHeight = bitmap.height

        // offsets of the square within the image
        val xStart: Int
        val yStart: Int
        // final dimension
        val squareDimension: Int
        // When width equals height, the else branch applies and gives a zero offset and the full
        // size.
        if (imageWidth > imageHeight) {
            val diff = imageWidth - imageHeight
            squareDimension = imageHeight
            xStart = diff / 2
            yStart = 0
        } else {
            val diff = imageHeight - imageWidth
            squareDimension = imageWidth
            xStart = 0
            yStart = diff / 2
        }

        // scale the image down to at most 512px
        val matrix: Matrix?
        val scaledSize = 512f
        if (squareDimension > scaledSize) {
            // Continuing the example, 512 / 800 gives a ratio of 0.64, so the 800px square comes
            // out 512×512; squares of 512px or less get no matrix and stay the same size.
            val ratio = scaledSize / squareDimension
            matrix = Matrix()
            matrix.setScale(ratio, ratio)
        } else {
            matrix = null
        }

        // With filtering enabled, the downscaled square is smoothed rather than taken with
        // nearest-neighbour sampling.
        return Bitmap.createBitmap(bitmap, xStart, yStart, squareDimension, squareDimension, matrix, true)
    }

    private class SaveCompleteListener constructor(private val activity: FlipboardActivity) : Consumer<Uri> {
        override fun accept(it: Uri) {
            // The dialog is only looked up while the activity is resumed, but the toast is shown
            // either way.
            if (activity.isResumed) {
                // Hide the progress bar when the image is done saving.
                val dialog = activity.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?
                dialog?.dismiss()
            }

            // Show a toast indicating that the save was successful.
            activity.toastHelper.showInfo(activity.getString(StringIds.image_saved))
        }
    }

    /**
     * Generates a shareable notification for sharing the saved image after it has been saved to the gallery directory.
     */
    class SaveImageNotification(notificationId: Int, private val imageUri: Uri) : BaseNotification(notificationId) {
        override fun createNotification(context: Context, channelId: String): Observable<Notification> {
            /** PendingIntent to view the saved image. */
            val urlIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(imageUri, "image/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val pendingViewIntent = PendingIntent.getActivity(context, 0, urlIntent, PendingIntentCompat.build(0, false))
            /** PendingIntent to share the saved image. */
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_STREAM, imageUri)
            }
            // Both pending intents use request code 0 but have different actions, so Android keeps
            // them as distinct pending intents.
            val pendingShareIntent = PendingIntent.getActivity(context, 0, shareIntent, PendingIntentCompat.build(0, false))

            val bitmap: Bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The bitmap is decoded back from the saved entry; Android P and above use
                // `ImageDecoder`, and older versions use the deprecated MediaStore call.
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(FlipboardManager.instance.appContext.contentResolver, imageUri))
            } else {
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.getBitmap(FlipboardManager.instance.appContext.contentResolver, imageUri)
            }

            val builder = NotificationCompat.Builder(context, "general_flipboard")
                    // Set the intent that fires when the user taps the notification
                    .setContentIntent(pendingViewIntent)
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(StringIds.image_saved))
                    .addAction(DrawableIds.ic_share, context.getString(StringIds.share), pendingShareIntent)
                    .setSmallIcon(DrawableIds.ic_notification_small)
                    .setColor(context.getColorCompat(ColorIds.notification_color))
                    .setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigLargeIcon(cropToSquare(bitmap))
                            .bigPicture(bitmap)
                    )

            return Observable.just(builder.build())
        }
    }

    private class ImageNotificationListener constructor(private val activity: FlipboardActivity) : Consumer<Uri> {
        override fun accept(imageUri: Uri) {
            // Every saved image is posted under the same id, 5.
            SaveImageNotification(5, imageUri)
                    .show(activity, "general_flipboard")
        }
    }

    private class SaveErrorListener constructor(private val activity: FlipboardActivity, private val feedItem: FeedItem, private val section: Section?) : Consumer<Throwable> {

        private class RetrySaveListener constructor(private val activity: FlipboardActivity, private val feedItem: FeedItem, private val section: Section?) : DialogListenerAdapter() {
            /**
             * Retrying calls `saveImage` directly, which repeats the validity check, the usage
             * event, the dialog and the download, but does not ask for permission again.
             */
            override fun onPositive(dialog: DialogFragment) {
                saveImage(activity, feedItem, section)
            }
        }

        override fun accept(it: Throwable) {
            // When the activity is not resumed, the failure leaves no dialog and no message.
            if (activity.isResumed) {
                // Hide the progress bar when the image is done saving.
                val dialog = activity.supportFragmentManager.findFragmentByTag("saving_image") as BaseDialogFragment?
                dialog?.dismiss()

                // Show a dialog indicating that the save failed, and giving the user the ability to retry the save.
                AlertDialogFragment().apply {
                    setTitle(StringIds.save_image_failed)
                    setCancelableOnTouchOutside(false)
                    setPositiveText(StringIds.retry)
                    setNegativeText(StringIds.cancel)
                    setListener(RetrySaveListener(this@SaveErrorListener.activity, feedItem, section))
                    show(this@SaveErrorListener.activity.supportFragmentManager, "save_failed")
                }

            }
        }
    }

    @JvmStatic
    fun saveImageWithPermission(activity: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // Permission is only asked for here; a granted result continues into `saveImage`, while a
        // denial shows a snackbar pointing to the app's settings page.
        activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .doOnNext { authorized -> // Proceed if permission is granted.
                    if (authorized) {
                        saveImage(activity, feedItem, section)
                    } else {
                        // Display a message with a snackbar.
                        val snackbar = Snackbar.make(activity.contentView, StringIds.save_image_permission_needed, Snackbar.LENGTH_INDEFINITE)
                        snackbar.setAction(StringIds.settings) { v: View? ->
                                    // Launch the app's setting page.
                                    val intent = Intent()
                                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    // The "package" scheme URI with this app's package name opens
                                    // the details page for this app rather than the general
                                    // settings list.
                                    val uri = Uri.fromParts("package", activity.packageName, null)
                                    intent.data = uri
                                    activity.startActivity(intent)
                                }
                        // This replaces the indefinite duration given to `make`, so the snackbar
                        // hides after 8 seconds.
                        snackbar.setDuration(8000)
                        snackbar.show()
                    }
                }
                .subscribe(NoOpConsumer())
    }
}
