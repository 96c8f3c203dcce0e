package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.gui.Floater
import flipboard.gui.PositionListener
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A card showing a native ad: the ad layout inside the SDK's [NativeAdView]. [setOnSessionBegun]
 * hears when the card comes on screen, [setOnSessionEnded] when it leaves. A DFP native video ad
 * floats over the board through [toFloater].
 */
class AdCardView private constructor(context: Context, layoutId: Int, private val maxWidth: Int?) : FrameLayout(context) {

    /** The SDK's view for native ads; the card's layout sits inside it. */
    val nativeAdView = NativeAdView(context)
    private var onSessionBegun: (() -> Unit)? = null
    private var onSessionEnded: (() -> Unit)? = null
    private var onPageOffsetChanged: ((Boolean) -> Unit)? = null
    private var sessionBegun = false
    var item: FeedItem? = null
        private set

    init {
        LayoutInflater.from(context).inflate(layoutId, nativeAdView, true)
        addView(nativeAdView)
    }

    fun setItem(item: FeedItem, section: Section?) {
        this.item = item
    }

    fun setOnSessionBegun(listener: () -> Unit) {
        onSessionBegun = listener
    }

    fun setOnSessionEnded(listener: () -> Unit) {
        onSessionEnded = listener
    }

    /** [listener] hears whether the card is on screen, each time that changes. */
    fun setOnPageOffsetChanged(listener: (Boolean) -> Unit) {
        onPageOffsetChanged = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!sessionBegun) {
            sessionBegun = true
            onSessionBegun?.invoke()
        }
        onPageOffsetChanged?.invoke(true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        onPageOffsetChanged?.invoke(false)
        if (sessionBegun) {
            sessionBegun = false
            onSessionEnded?.invoke()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpec = if (maxWidth != null && View.MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
            View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
        } else widthMeasureSpec
        super.onMeasure(widthSpec, heightMeasureSpec)
    }

    /** This view as a floater over the board: it slides by the offset and collapses over its height. */
    fun toFloater(): Floater<AdCardView> = object : Floater<AdCardView> {
        override val view: AdCardView
            get() = this@AdCardView

        override fun setOffset(offset: Float) {
            translationY = offset
        }

        override fun getCollapseDistance(): Int = height

        override fun setOnFloaterDismissListener(listener: PositionListener?) {
        }
    }

    companion object {
        @JvmStatic
        fun create(context: Context, layoutId: Int, isAd: Boolean, maxWidth: Int? = null, spanCount: Int? = null): AdCardView =
            AdCardView(context, layoutId, maxWidth)
    }
}
