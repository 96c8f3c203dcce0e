package helpers

/** Whether an item's custom tab is in front, as the tab's navigation callbacks report it. */
object TabTracker {
    var isTabShown: Boolean = false
        private set

    fun onTabShown() {
        isTabShown = true
    }

    fun onTabHidden() {
        isTabShown = false
    }
}
