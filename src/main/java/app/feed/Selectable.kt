package app.feed

/**
 * Contract for objects that keep a selection flag callers can set and query.
 */
interface Selectable {
    fun setSelected(isSelected: Boolean)

    fun isSelected(): Boolean
}
