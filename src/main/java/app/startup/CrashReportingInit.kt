/*
 * Hands crash-reporting setup to AppCenterCrashInit with the same application and secret.
 */
package app.startup

import android.app.Application

object CrashReportingInit {
    @JvmStatic
    fun initCrashReporting(application: Application, appSecret: String) {
        AppCenterCrashInit.initCrashes(application, appSecret)
    }
}
