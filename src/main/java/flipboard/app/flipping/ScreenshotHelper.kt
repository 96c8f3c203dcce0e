package flipboard.app.flipping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/** A captured image of a view. */
class Screenshot(val bitmap: Bitmap)

/**
 * Captures views as bitmaps; [statusBarHeight] is the height left above the content.
 */
class ScreenshotHelper private constructor(private val statusBarHeight: Int) {

    /** The view drawn into a bitmap of its size; null when it has not been laid out. */
    fun capture(view: View): Screenshot? {
        if (view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return Screenshot(bitmap)
    }

    companion object {
        @JvmStatic
        fun create(context: Context, statusBarHeight: Int): ScreenshotHelper = ScreenshotHelper(statusBarHeight)

        @JvmStatic
        fun recycle(screenshot: Screenshot) {
            screenshot.bitmap.recycle()
        }
    }
}
