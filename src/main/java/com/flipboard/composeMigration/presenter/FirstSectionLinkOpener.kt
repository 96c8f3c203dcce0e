/*
 * Opens an attribution's first eligible section link through the presenter, and does nothing when
 * there are no links or none is eligible.
 */
package com.flipboard.composeMigration.presenter

import app.commentary.FlipAttribution
import app.feed.item.findFirstEligible

internal class FirstSectionLinkOpener(
    private val attribution: FlipAttribution,
    private val presenter: CommentaryPresenter
) : () -> Unit {
    override fun invoke() {
        attribution.sectionLinks?.findFirstEligible()?.let { presenter.openSectionLink(it) }
    }
}
