/*
 * Turns the user's sections into SourceItem rows, leaving out cover stories and any section the
 * caller's predicate hides.
 */
package com.flipboard.evsafen

import app.evsafen.SourceItem
import flipboard.model.Image
import flipboard.service.Section
import flipboard.service.UserSession

class SectionMapper {

    /**
     * The image comes from the primary item's image, then the tile image, then an Image built from
     * the image URL, and stays null if all three are missing. Every non-magazine section is
     * flagged as customized.
     */
    fun mapSections(
        user: UserSession,
        shouldHide: Section.() -> Boolean = { false }
    ): List<SourceItem> {
        // Cover stories and sections matched by shouldHide are left out
        return user.sections
            .filterNot { it.isCoverStories || it.shouldHide() }
            .map { section ->
                SourceItem(
                    remoteId = section.getRemoteId(),
                    title = section.getTitle() ?: "Unknown",
                    subtitle = section.getAuthorName(),
                    image = section.primaryItem?.availableImage
                        ?: section.getTileImage()
                        ?: section.getImageUrl()?.let { Image(imageURL = it) },
                    isCustomized = !section.isMagazine,
                )
            }
    }
}
