/*
 * Shows an ad's prebuilt view inside a full-width frame: createContainer builds a themed
 * FrameLayout, and bind moves the ad view into it.
 */
package app.feed

import android.view.ViewGroup
import android.widget.FrameLayout
import app.R
import util.RxUtils
import flipboard.gui.MraidAdView
import flipboard.service.AdManager2
import flipboard.service.Section

class AdContainerViewHolder(
    containerView: ViewGroup,
    private val adManager: AdManager2
) : BaseItemViewHolder(containerView) {
    private val container: ViewGroup = containerView

    companion object {
        fun createContainer(
            parent: ViewGroup,
            adManager: AdManager2,
            fullHeight: Boolean = false
        ) : AdContainerViewHolder {
            val ctx = parent.context
            val container = FrameLayout(ctx)
            // Height wraps the ad unless fullHeight asks it to fill the parent.
            container.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                if (fullHeight) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
            container.setBackgroundColor(RxUtils.getThemeColor(ctx, R.attr.backgroundDefault))
            return AdContainerViewHolder(container, adManager)
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws if it is given any item other than an AdPackageItem.
        val ad = (packageItem as AdPackageItem).adHolder.view
        (ad as? MraidAdView)?.adManager = adManager
        (ad.parent as? ViewGroup)?.removeView(ad)
        // A view can have only one parent, so the ad is first detached from its old parent;
        // clearing then drops the ad this recycled holder showed before.
        container.removeAllViews()
        container.addView(ad)
    }
}
