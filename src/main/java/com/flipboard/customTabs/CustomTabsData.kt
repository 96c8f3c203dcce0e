/*
 * Serializable record of an opened item, with its optional section and its navigation source.
 */
package com.flipboard.customTabs

import kotlinx.serialization.Serializable

/**
 * Only itemId and navFrom must be given; positionInRoundUpCarousel defaults to -1 and
 * isItemPromoted to false.
 */
@Serializable
class CustomTabsData(
    val sectionId: String? = null,
    val itemId: String,
    val navFrom: String,
    val positionInRoundUpCarousel: Int = -1,
    val isItemPromoted: Boolean = false
)
