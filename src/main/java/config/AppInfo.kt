package config

/** What the app build and the device it runs on are, as sent with analytics and Flap requests. */
interface AppInfo : AppConfigProvider {
    val applicationId: String
    val versionName: String
    val versionCode: Int
    val androidRelease: String
    val androidSdkVersion: Int
    val manufacturer: String
    val model: String
    val dbEncryptionEnabled: Boolean
    val debug: Boolean

    /** Flap requests name the app by its id ("flipboard"). */
    override val appName: String
        get() = applicationId
}
