/*
 * Opens the commentary's first eligible section link through the presenter; nothing happens when
 * it has no section links or none is eligible.
 */
package com.flipboard.composeMigration.presenter

import app.feed.item.findFirstEligible
import com.flipboard.data.models.Commentary

internal class ValidSectionLinkOpener(
    private val commentary: Commentary,
    private val presenter: CommentaryPresenter
) : () -> Unit {
    override fun invoke() {
        commentary.sectionLinks?.findFirstEligible()?.let {
            presenter.openSectionLink(it)
        }
    }
}
