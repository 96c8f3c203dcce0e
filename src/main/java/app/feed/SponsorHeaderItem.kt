/*
 * A sponsor header item that is not clickable or selectable and carries the sponsor's name and an
 * optional image.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import com.flipboard.data.models.ValidImage

class SponsorHeaderItem(
    val name: String,
    val image: ValidImage?
) : PackageItem(ViewType.SPONSOR_HEADER, false, false, false), PackageItemMarker
