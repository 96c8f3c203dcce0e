package flipboard.gui

import android.view.View

/**
 * The contract for card views.
 */
interface CardView {
    val view: View

    /**
     * Both titles are nullable, so implementations must handle a missing one.
     */
    fun setTitles(bigTitle: String?, littleTitle: String?)

    fun reset()
}
