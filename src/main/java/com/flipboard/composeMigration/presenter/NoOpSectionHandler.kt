package com.flipboard.composeMigration.presenter

/** Maps any item to null. */
object NoOpSectionHandler : (Any) -> Nothing? {
    /**
     * The return type Nothing? permits only null for any argument.
     */
    override fun invoke(link: Any): Nothing? = null
}
