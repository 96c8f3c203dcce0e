package com.flipboard.branch

import com.flipboard.data.models.BranchProperties

/**
 * Handles the properties of the Branch deep link the app was opened from.
 */
interface BranchLinkHandler {
    /**
     * The name recorded as the app's launch source for a Branch link.
     */
    fun getSourceName(): String

    fun handle(branchProperties: BranchProperties)
}
