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
    fun setTitles(bigTitle: String?, littleTitle: String?) {
        enter(bigTitle, littleTitle)
    }

    fun reset() {
        exit()
    }

    /**
     * The card became the page shown; [type] and [source] say how it was reached. Cards that only
     * know their page entry get it through [onPageEnter].
     */
    fun enter(type: String?, source: String?) = onPageEnter(type.orEmpty(), source)

    /** The card stopped being the page shown. */
    fun exit() {}

    /** The card's page was entered from [source]. */
    fun onPageEnter(source: String, referringSource: String?) {}

    /** Marks what the card shows as seen. */
    fun markAsRead() {}
}
