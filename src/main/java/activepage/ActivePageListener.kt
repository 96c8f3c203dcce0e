package activepage

/** A page told when it becomes the one the user sees, or stops being it. */
interface ActivePageListener {
    /** Returns the visibility now in effect. */
    fun setUserVisible(visible: Boolean): Boolean
}
