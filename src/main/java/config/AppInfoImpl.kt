package config

/** The app and device facts, fixed when the application graph is built. */
data class AppInfoImpl(
    override val applicationId: String,
    override val versionName: String,
    override val versionCode: Int,
    override val androidRelease: String,
    override val androidSdkVersion: Int,
    override val manufacturer: String,
    override val model: String,
    override val dbEncryptionEnabled: Boolean,
    override val debug: Boolean,
) : AppInfo
