package app.collections

/**
 * Root of the file-private collection helper classes of this package.
 */
open class CollectionsRoot
