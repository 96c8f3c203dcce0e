/*
 * Registers CrashReportDataProvider as the Crashes listener before starting App Center with only
 * the Crashes service.
 */
package app.startup

import android.app.Application
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes

object AppCenterCrashInit {
    @JvmStatic
    fun initCrashes(application: Application, appSecret: String) {
        Crashes.setListener(CrashReportDataProvider())
        AppCenter.start(application, appSecret, Crashes::class.java)
    }
}
