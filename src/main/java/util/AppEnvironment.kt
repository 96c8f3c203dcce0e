package util

import android.content.pm.ApplicationInfo
import flipboard.service.FlipboardManager

/** Facts about the build the app runs as. */
object AppEnvironment {
    /** True for debuggable (development and test) builds of the app. */
    fun isTestBuild(): Boolean =
        (FlipboardManager.instance.appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
