package com.flipboard.composeMigration.presenter

/** Maps any item to null. */
object NoOpLinkHandler : (Any) -> Nothing? {
    /**
     * Nothing? admits only null, so every argument yields null.
     */
    override fun invoke(link: Any): Nothing? = null
}
