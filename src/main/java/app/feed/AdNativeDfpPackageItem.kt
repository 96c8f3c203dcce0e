/*
 * Package item that ties an ad holder to the constructed native DFP view type.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import flipboard.service.AdManager.AdHolder

class AdNativeDfpPackageItem(
    adHolder: AdHolder
) : AdItem2<AdHolder>(ViewType.AD_CONSTRUCTED_NATIVE_DFP, adHolder)
