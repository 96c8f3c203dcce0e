package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.flipboard.data.models.ValidImage
import flipboard.util.ImageLoader

/**
 * Shows up to [MAX_MEDIA] images of an item as one block: one fills it, two sit side by side,
 * three are one large on the left and two stacked on the right, four make a 2x2 grid. Without an
 * exact height the block takes the first image's aspect ratio (2:3 high when it has none).
 */
class FLMediaViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    sealed class Media {
        class Image(val image: ValidImage) : Media()
    }

    /** Drawn over the images, e.g. a scrim under text laid over them; null for none. */
    var mediaViewGroupForeground: Drawable? = null
        set(value) {
            field = value
            foreground = value
        }

    private var aspectRatio = 0f

    /** Shows [images] (flipboard images), each tap and long tap going to the given listeners. */
    fun setImages(images: List<flipboard.model.Image>, clickListener: OnClickListener?, longClickListener: OnLongClickListener?) {
        val shown = images.take(MAX_MEDIA)
        aspectRatio = shown.firstOrNull()?.aspectRatio() ?: 0f
        showViews(shown.size, clickListener, longClickListener).forEachIndexed { i, mediaView ->
            ImageLoader.createRequestFactory(context).fromImage(shown[i]).intoMediaView(mediaView)
        }
    }

    /** Shows [items] (checked images), each tap and long tap going to the given listeners. */
    fun setItems(items: List<Media>, clickListener: OnClickListener?, longClickListener: OnLongClickListener?) {
        val shown = items.filterIsInstance<Media.Image>().take(MAX_MEDIA)
        aspectRatio = shown.firstOrNull()?.image?.aspectRatio ?: 0f
        showViews(shown.size, clickListener, longClickListener).forEachIndexed { i, mediaView ->
            ImageLoader.createRequestFactory(context).fromValidImage(shown[i].image).intoMediaView(mediaView)
        }
    }

    private fun showViews(count: Int, clickListener: OnClickListener?, longClickListener: OnLongClickListener?): List<FLMediaView> {
        while (childCount < count) {
            addView(FLMediaView(context))
        }
        while (childCount > count) {
            removeViewAt(childCount - 1)
        }
        return (0 until count).map { i ->
            (getChildAt(i) as FLMediaView).apply {
                setOnClickListener(clickListener)
                setOnLongClickListener(longClickListener)
                isLongClickable = longClickListener != null
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            MeasureSpec.getSize(heightMeasureSpec)
        } else {
            val wanted = if (aspectRatio > 0f) (width / aspectRatio).toInt() else width * 2 / 3
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) minOf(wanted, MeasureSpec.getSize(heightMeasureSpec)) else wanted
        }
        setMeasuredDimension(width, height)
        forEachCell(width, height) { child, _, _, w, h ->
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        forEachCell(r - l, b - t) { child, x, y, w, h -> child.layout(x, y, x + w, y + h) }
    }

    private inline fun forEachCell(width: Int, height: Int, cell: (View, Int, Int, Int, Int) -> Unit) {
        val halfW = width / 2
        val halfH = height / 2
        when (childCount) {
            1 -> cell(getChildAt(0), 0, 0, width, height)
            2 -> {
                cell(getChildAt(0), 0, 0, halfW, height)
                cell(getChildAt(1), halfW, 0, width - halfW, height)
            }
            3 -> {
                cell(getChildAt(0), 0, 0, halfW, height)
                cell(getChildAt(1), halfW, 0, width - halfW, halfH)
                cell(getChildAt(2), halfW, halfH, width - halfW, height - halfH)
            }
            4 -> {
                cell(getChildAt(0), 0, 0, halfW, halfH)
                cell(getChildAt(1), halfW, 0, width - halfW, halfH)
                cell(getChildAt(2), 0, halfH, halfW, height - halfH)
                cell(getChildAt(3), halfW, halfH, width - halfW, height - halfH)
            }
        }
    }

    companion object {
        const val MAX_MEDIA = 4
    }
}
