package com.flipboard.composeMigration.presenter

import com.flipboard.data.models.ValidSectionLink

/** Routes sheet section link activation through the presenter layer. */
internal class SectionLinkClick(
    private val presenter: CommentaryPresenter,
) : (ValidSectionLink) -> Unit {
    /**
     * invoke delegates here, so the lambda form and direct calls open the same link.
     */
    fun onLinkClick(link: ValidSectionLink) {
        presenter.openSectionLink(link)
    }

    override fun invoke(link: ValidSectionLink) {
        onLinkClick(link)
    }
}
