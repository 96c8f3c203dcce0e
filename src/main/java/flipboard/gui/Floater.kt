package flipboard.gui

import android.view.View

/**
 * The contract for a view that floats over some other view.
 */
interface Floater<out T : View> {
    /**
     * @return The view that floats
     */
    val view: T

    /**
     * The offset is a Float, and no range is enforced by this contract.
     */
    fun setOffset(offset: Float)

    /**
     * @return the distance over which this floater collapses.
     */
    fun getCollapseDistance(): Int

    /**
     * Set a listener to notify when the floater is dismissed.
     */
    fun setOnFloaterDismissListener(listener: PositionListener?)
}
