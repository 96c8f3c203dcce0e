/*
 * Opens an attribution's first featured section link through the presenter, and does nothing when
 * there are no links or none is featured.
 */
package com.flipboard.composeMigration.presenter

import app.commentary.FlipAttribution
import app.feed.item.findFirstFeatured

internal class SecondSectionLinkOpener(
    private val attribution: FlipAttribution,
    private val presenter: CommentaryPresenter
) : () -> Unit {
    override fun invoke() {
        attribution.sectionLinks?.findFirstFeatured()?.let { presenter.openSectionLink(it) }
    }
}
