/*
 * Lets the user replace the shown avatar by tapping the image or the optional label, which opens a
 * dialog offering camera capture, gallery pick and, when avatarUrl is non-null, removal. A
 * captured or picked image URI goes to uploadImage, which loads it as a bitmap, rotates it by its
 * EXIF orientation, compresses it to JPEG and sends it through the flap client's uploadAvatar.
 * Small private callback classes hold the picker and do the UI steps: showing a progress dialog,
 * then storing the returned URL, dismissing the dialog and calling onChooseComplete. avatarUrl is
 * the shared state: it is seeded from the current user's account, decides the remove option and is
 * replaced on success or removal.
 */
package flipboard.gui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.messaging.NoOpConsumer
import app.startup.setTitleRes
import storage.RxUtils
import util.applyIoSchedulers
import util.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import java.io.ByteArrayOutputStream
import res.DrawableIds
import res.StringIds
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import io.reactivex.rxjava3.functions.Consumer

/**
 * Helper for allowing users to change their avatar.
 */

class AvatarPicker(activity: FlipboardActivity, imageView: ImageView, textView: TextView? = null, private val onChooseComplete: () -> Unit = NoOpAction) {

    /**
     * Default for onChooseComplete, so callers that need no completion notice can leave it out.
     */
    private object NoOpAction : () -> Unit {
        override fun invoke() {}
    }

    private val activity = activity
    private val imageView = imageView
    private val textView = textView
    /**
     * Only written through setAvatarUrl. Removal stores an empty string, not null, so the remove
     * option still appears the next time the chooser opens.
     */
    var avatarUrl: String? = null
        private set

    init {
        // With no account under this key the URL is null and setAvatarUrl shows the placeholder.
        val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
        setAvatarUrl(account?.getProfileImageUrl())

        imageView.setOnClickListener {
            showChooser()
        }
        textView?.setOnClickListener {
            showChooser()
        }
    }

    /**
     * A null or blank URI is ignored with no dialog, toast or onChooseComplete call.
     */
    private fun uploadImage(imageUri: Uri?) {
        if (imageUri != null && !imageUri.toString().isBlank()) {
            // The rotate, compress and upload steps run inside doOnNext, and the upload is a
            // separate subscription, so this outer chain does not wait for the server.
            ImageLoader.createRequestFactory(activity)
                    .fromUrl(imageUri.toString())
                    .asBitmap(256, 256)
                    .applyIoSchedulers()
                    .doOnNext(Consumer<Bitmap> { bitmap ->
                        // Start showing a progress dialog.
                        FlipboardManager.instance.postToMainThread(UploadStarted(this))
                        // Kept as the decoded bitmap unless the orientation below calls for a
                        // rotation.
                        var bmp = bitmap
                        // First determine if the avatar needs rotating.
                        val inputStream = activity.contentResolver.openInputStream(imageUri)
                        // use closes the stream once EXIF is read; a null stream skips rotation
                        // entirely.
                        inputStream?.use {
                            val exif = ExifInterface(it)
                            // Only the three pure rotations are handled; flipped or transposed
                            // orientations and the default 0 fall through unchanged. For example,
                            // ROTATE_90 on a 256x192 bitmap yields a 192x256 one turned clockwise.
                            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0/*default rotation: none*/)) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> bmp = rotateBitmap(bmp, 90.0f)
                                ExifInterface.ORIENTATION_ROTATE_180 -> bmp = rotateBitmap(bmp, 180.0f)
                                ExifInterface.ORIENTATION_ROTATE_270 -> bmp = rotateBitmap(bmp, 270.0f)
                            }
                        }
                        // Then send the newly rotated bitmap to the server for upload.
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        // Quality 85 on the 0 to 100 scale; the resulting bytes become a request
                        // body typed image/jpeg.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream)
                        val imageBytes = byteArrayOutputStream.toByteArray()
                        FlipboardManager.instance.flapClient.client.uploadAvatar(imageBytes.toRequestBody("image/jpeg".toMediaTypeOrNull()))
                                .applyIoSchedulers()
                                .doOnNext(UploadSuccess(this))
                                .doOnError(UploadFailure(this))
                                .subscribe(NoOpConsumer())
                    })
                    .doOnError {
                        // Reached when the bitmap fails to load or when anything thrown inside
                        // doOnNext surfaces as an error; the dialog is dismissed and an error
                        // toast shown.
                        FlipboardManager.instance.runOnMainThread(ShowUploadError(this))
                    }
                    .subscribe(NoOpConsumer())
        }
    }

    /**
     * postRotate turns about the origin, and createBitmap with this matrix returns a new bitmap
     * sized to the rotated bounds, smoothed because filter is true.
     */
    private fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Null or blank sets the placeholder directly; otherwise the loader shows it while fetching
     * the URL.
     */
    private fun setAvatarUrl(url: String?) {
        avatarUrl = url
        if (url == null || url.isBlank()) {
            imageView.setImageResource(DrawableIds.avatar_placeholder)
        } else {
            ImageLoader.createRequestFactory(activity)
                    .placeholderResId(DrawableIds.avatar_placeholder)
                    .fromUrl(url)
                    .into(imageView)
        }
    }

    /**
     * The list is rebuilt on every open, so the remove entry reflects the current avatarUrl.
     */
    private fun showChooser() {
        val options = ArrayList<MenuOption>()

        options.add(MenuOption(StringIds.takePicture, DrawableIds.camera) {
            // If no file can be created, choosing the camera does nothing.
            val outputFile = RxUtils.createFile(activity, "jpg")
            if (outputFile != null) {
                val outputUri = FileProvider.getUriForFile(activity, activity.getString(StringIds.fileProviderAuthority), outputFile)
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
                // Every app that can handle the capture intent gets read and write access to the
                // output URI; the callback revokes it whatever the result.
                val camActivities = activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                camActivities.map { resolveInfo -> resolveInfo.activityInfo.packageName }.forEach { packageName ->
                    activity.grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // On RESULT_OK the photo is read from outputUri, since the output location was
                // fixed before launch.
                activity.startActivityWithCallback(intent, 123) { _, resultCode, _ ->
                    activity.revokeUriPermission(outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resultCode == Activity.RESULT_OK) {
                        uploadImage(outputUri)
                    }
                }
            }
        })

        options.add(MenuOption(StringIds.chooseFromGallery, DrawableIds.gallery) {
            val intent = Intent()
            intent.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            activity.startActivityWithCallback(intent, 124) { _, resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    // A missing result intent gives null, which uploadImage ignores.
                    uploadImage(data?.data)
                }
            }
        })

        if (avatarUrl != null) {
            // Clears only the local state and image; nothing is sent to the server here.
            options.add(MenuOption(StringIds.removePhoto, DrawableIds.remove) {
                setAvatarUrl("")
                onChooseComplete()
            })
        }

        // A tapped row runs its option's action by position. Cancelling reaches onChooseComplete
        // through onChooserCancelled; a non-OK camera or gallery result and a failed upload do not
        // call it.
        val adapter = OptionsAdapter(options)
        MaterialAlertDialogBuilder(activity).setTitleRes(StringIds.chooseAvatarTitle)
                .setAdapter(adapter) { dialog, which ->
                    adapter.getItem(which).optionAction()
                }.setOnCancelListener({ dialog ->
                    onChooserCancelled(dialog)
                }).show()
    }

    private fun onChooserCancelled(dialog: DialogInterface) {
        onChooseComplete()
    }

    /**
     * Posted from doOnNext; the progress dialog it shows is dismissed by ShowUploadError,
     * UploadSuccess or UploadFailure.
     */
    private class UploadStarted(avatarPicker: AvatarPicker) : () -> Unit {
        private val avatarPicker = avatarPicker

        override fun invoke() {
            avatarPicker.activity.createProgressDialogBuilder().show()
        }
    }

    private class ShowUploadError(avatarPicker: AvatarPicker) : () -> Unit {
        private val avatarPicker = avatarPicker

        override fun invoke() {
            avatarPicker.activity.dismissProgressDialog()
            avatarPicker.activity.getToastHelper().show(avatarPicker.activity.getString(StringIds.uploadErrorMessage))
        }
    }

    /**
     * result.result is taken as the new avatar URL; a null result shows the placeholder and leaves
     * avatarUrl null.
     */
    private class UploadSuccess(avatarPicker: AvatarPicker) : Consumer<FlapObjectResult<String?>> {
        private val avatarPicker = avatarPicker

        override fun accept(result: FlapObjectResult<String?>) {
            avatarPicker.setAvatarUrl(result.result)
            avatarPicker.activity.dismissProgressDialog()
            avatarPicker.onChooseComplete()
        }
    }

    /**
     * Dismisses the dialog only, with no toast and no onChooseComplete call.
     */
    private class UploadFailure(onChoose: AvatarPicker) : Consumer<Throwable> {
        private val avatarPicker = onChoose

        override fun accept(t: Throwable) {
            avatarPicker.activity.dismissProgressDialog()
        }
    }
}
