/*
 * Declares a private open subclass of CollectionsRoot that adds no members.
 */
package app.collections

private open class CollectionsBase : CollectionsRoot()
