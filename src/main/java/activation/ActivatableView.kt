package activation

/** A view that does work (loads, plays, animates) only while active, i.e. shown to the user. */
interface ActivatableView {
    /** Makes the view [active] or not; returns the state it took. */
    fun applyActiveState(active: Boolean): Boolean
}
