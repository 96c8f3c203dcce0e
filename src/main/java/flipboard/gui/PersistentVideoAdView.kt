package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import flipboard.model.Ad
import flipboard.service.AdManager2
import flipboard.service.Section

/**
 * A persistent (VAST) video ad floating over the board, built from its layout. Binding keeps the
 * ad; the view slides with the board's offset and collapses over its own height.
 */
class PersistentVideoAdView(context: Context, layoutId: Int) : FrameLayout(context), Floater<PersistentVideoAdView> {

    var ad: Ad? = null
        private set
    private var adManager: AdManager2? = null
    private var section: Section? = null
    private var autoPlay = false
    private var dismissListener: PositionListener? = null

    init {
        LayoutInflater.from(context).inflate(layoutId, this, true)
    }

    fun bindAd(adManager: AdManager2, section: Section, ad: Ad, autoPlay: Boolean = false) {
        this.adManager = adManager
        this.section = section
        this.ad = ad
        this.autoPlay = autoPlay
    }

    override val view: PersistentVideoAdView
        get() = this

    override fun setOffset(offset: Float) {
        translationY = offset
    }

    override fun getCollapseDistance(): Int = height

    override fun setOnFloaterDismissListener(listener: PositionListener?) {
        dismissListener = listener
    }
}
