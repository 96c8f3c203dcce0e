package core

/**
 * Holds whether caught errors are reported (recorded and saved as crash reports). Off until the
 * app turns it on.
 */
object ErrorDialogHelper {
    @Volatile
    private var reportingEnabled = false

    @JvmStatic
    fun setReportingEnabled(enabled: Boolean) {
        reportingEnabled = enabled
    }

    @JvmStatic
    fun isReportingEnabled(): Boolean = reportingEnabled
}
