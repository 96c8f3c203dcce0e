package flipboard.service

/** The app's and device's state as attached to an issue report (diagnostics.json). */
object ServiceDiagnostics {
    fun collect(): Map<String, Any?> {
        val manager = FlipboardManager.instance
        return mapOf(
            "app_version" to manager.versionName,
            "os_version" to manager.getOsVersion(),
            "device_type" to manager.deviceType,
            "device_model" to android.os.Build.MODEL,
            "tablet" to manager.isTabletMode,
            "logged_in" to manager.currentUser.isLoggedIn
        )
    }
}
