package flipboard.service

import android.os.Build

/** What Flap requests say of the app and the device: "ver" and "device". */
class AppInfo(
    val versionName: String,
    val deviceModel: String = Build.MODEL ?: "",
)
