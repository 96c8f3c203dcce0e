package helpers

import flipboard.service.FlipboardManager

/**
 * Dotted version numbers ("4.3.18").
 */
object VersionUtils {
    /** Whether [version] is [minVersion] or later, comparing part by part. */
    @JvmStatic
    fun isAtLeast(version: String, minVersion: String): Boolean =
        FlipboardManager.instance.parseVersionCode(version) >= FlipboardManager.instance.parseVersionCode(minVersion)
}
