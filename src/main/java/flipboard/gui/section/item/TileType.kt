package flipboard.gui.section.item

/** The kind of tile a discovery module carousel shows; the order matches the adapterTileType attr. */
enum class TileType {
    STANDARD_SQUARE,
    TALL
}
