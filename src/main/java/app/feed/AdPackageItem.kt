/*
 * Package item for an MRAID ad. Both its view type and its third constructor argument come from
 * isMraidFullBleed, and full-bleed ads get the full-page type.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import flipboard.service.AdManager.AdHolder

class AdPackageItem(
    adHolder: AdHolder
) : AdItem2<AdHolder>(selectMraidType(adHolder), adHolder, isFullBleed(adHolder)) {
    companion object {
        fun selectMraidType(adHolder: AdHolder) : ViewType {
            return if (isFullBleed(adHolder)) ViewType.AD_MRAID_FULL_PAGE else ViewType.AD_MRAID
        }

        fun isFullBleed(adHolder: AdHolder) : Boolean {
            return adHolder.ad.item.isMraidFullBleed
        }
    }
}
