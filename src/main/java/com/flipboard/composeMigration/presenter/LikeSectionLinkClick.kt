package com.flipboard.composeMigration.presenter

import com.flipboard.data.models.ValidSectionLink

/** Routes liker-row section link activation through the presenter layer. */
internal class LikeSectionLinkClick(
    private val presenter: CommentaryPresenter,
) : (ValidSectionLink) -> Unit {
    /**
     * Behaves like SectionLinkClick: invoke delegates here and the presenter opens the link.
     */
    fun onLinkClick(link: ValidSectionLink) {
        presenter.openSectionLink(link)
    }

    override fun invoke(link: ValidSectionLink) {
        onLinkClick(link)
    }
}
