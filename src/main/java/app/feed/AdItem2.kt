/*
 * Package item wrapping an ad holder; setting adDrift also writes the value onto the holder's ad
 * before storing it.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import flipboard.service.AdManager

abstract class AdItem2<T : AdManager.AdHolder>(
    viewType: ViewType,
    val adHolder: T,
    fullWidth: Boolean = false,
    clickable: Boolean = true,
    selectable: Boolean = true
) : PackageItem(viewType, fullWidth, clickable, selectable) {
    var adDrift: Int = 0
        set(value) {
            adHolder.ad.adDrift = value
            field = value
        }
}
