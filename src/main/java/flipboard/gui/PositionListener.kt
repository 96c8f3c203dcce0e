/*
 * Callback that receives the Int position that has been selected.
 */
package flipboard.gui

interface PositionListener {
    fun onPositionSelected(position: Int)
}
