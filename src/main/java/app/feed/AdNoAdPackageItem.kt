/*
 * Package item for the no-ad view type that is neither full-width nor clickable.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import flipboard.service.AdManager.AdHolder

class AdNoAdPackageItem(
    adHolder: AdHolder
) : AdItem2<AdHolder>(ViewType.AD_NO_AD, adHolder, fullWidth = false, clickable = false)
