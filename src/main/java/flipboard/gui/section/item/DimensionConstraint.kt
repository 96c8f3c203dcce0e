package flipboard.gui.section.item

/** Which side of a square tile is fixed; the order matches the dimensionConstrained attr. */
enum class DimensionConstraint {
    HEIGHT,
    WIDTH
}
