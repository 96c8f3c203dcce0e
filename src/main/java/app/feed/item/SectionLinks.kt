/*
 * Return the first link flagged eligible or featured, or null when none match, including on empty
 * lists.
 */
package app.feed.item

import com.flipboard.data.models.ValidSectionLink

internal fun List<ValidSectionLink>.findFirstEligible(): ValidSectionLink? = find { it.isEligible }

internal fun List<ValidSectionLink>.findFirstFeatured(): ValidSectionLink? = find { it.isFeatured }
