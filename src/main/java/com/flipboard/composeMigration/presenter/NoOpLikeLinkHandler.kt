package com.flipboard.composeMigration.presenter

/** Maps any item to null. */
object NoOpLikeLinkHandler : (Any) -> Nothing? {
    /**
     * Returns null for every argument; no other Nothing? value exists.
     */
    override fun invoke(link: Any): Nothing? = null
}
