/*
 * Holds an item identifier string; as a plain class, equality is by reference.
 */
package app.feed.item

class ItemId(val value: String)
