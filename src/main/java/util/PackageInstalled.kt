package util

import android.content.pm.PackageManager

/** Whether the app [packageName] is installed on this device. */
fun PackageManager.isInstalled(packageName: String): Boolean =
    try {
        getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
