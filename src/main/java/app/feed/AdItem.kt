/*
 * Wraps an ad holder as a feed item drawn with the constructed native ad view type.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import flipboard.service.AdManager

class AdItem(adHolder: AdManager.AdHolder) : AdItem2<AdManager.AdHolder>(ViewType.AD_CONSTRUCTED_NATIVE, adHolder)
