package app.feed

/**
 * Marker type that adds nothing to Selectable, so items can be typed as selectable.
 */
interface SelectableItem : Selectable
