package sources

/**
 * Where a consent flow was started from. Used by consent.setup.ConsentService; no members are read yet.
 */
class ConsentSource
