/*
 * Wraps an ad holder as a feed package item with the VAST ad view type.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import flipboard.service.AdManager.AdHolder

class AdItem3(adHolder: AdHolder)
    : AdItem2<AdHolder>(ViewType.AD_VAST, adHolder)
