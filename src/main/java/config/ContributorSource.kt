package config

import android.content.Context
import android.os.Build

/** The build and device the requests come from: the app's version name and the device model. */
class ContributorSource(
    private val context: Context,
    private val appConfigProvider: AppConfigProvider,
) {
    val versionName: String by lazy {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    val deviceModel: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
}
