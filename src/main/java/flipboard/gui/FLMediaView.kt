package flipboard.gui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Frame around the image view images are loaded into. An image not yet cached can be left as an
 * on-demand request that a tap on the view starts.
 */
open class FLMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var imageView: ImageView? = null
    private var onDemandRequest: OnDemandImage? = null
    /** How much of the image has arrived, 0 to 1. */
    var downloadProgress = 0f
        private set
    var imageWidth = 0
        private set
    var imageHeight = 0
        private set

    /** An image load that can be started later into an image view. */
    interface OnDemandImage {
        fun into(imageView: ImageView)
    }

    fun getOrCreateImageView(): ImageView {
        return imageView ?: ImageView(context).also {
            it.scaleType = ImageView.ScaleType.CENTER_CROP
            addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            imageView = it
        }
    }

    /** Whether any part of the view is on screen. */
    fun isVisibleOnScreen(): Boolean {
        return isShown && getGlobalVisibleRect(Rect())
    }

    /** Keeps [request] to load when the view is tapped; null drops it. */
    fun setOnDemandImageUrl(request: OnDemandImage?) {
        onDemandRequest = request
        if (request != null) {
            setOnClickListener {
                onDemandRequest?.into(getOrCreateImageView())
                onDemandRequest = null
                setOnClickListener(null)
            }
        }
    }

    fun setDownloadProgress(progress: Float) {
        downloadProgress = progress
    }

    fun setImageSize(width: Int, height: Int) {
        imageWidth = width
        imageHeight = height
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        getOrCreateImageView().scaleType = scaleType
    }

    fun setImageResource(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    fun setImageDrawable(drawable: Drawable?) {
        getOrCreateImageView().setImageDrawable(drawable)
    }

    fun setDrawable(drawable: Drawable?) {
        setImageDrawable(drawable)
    }

    fun setBitmap(resId: Int) {
        setImageResource(resId)
    }

    fun setBitmap(bitmap: Bitmap?) {
        getOrCreateImageView().setImageBitmap(bitmap)
    }

    fun getDrawable(): Drawable? = imageView?.drawable

    /** Empties the image and forgets any on-demand request. */
    fun clearImage() {
        imageView?.setImageDrawable(null)
        onDemandRequest = null
        downloadProgress = 0f
    }

    /** Plays an animated image (GIF) while [active], stops it otherwise. */
    fun setActive(active: Boolean) {
        (getDrawable() as? android.graphics.drawable.Animatable)?.let { if (active) it.start() else it.stop() }
    }
}
