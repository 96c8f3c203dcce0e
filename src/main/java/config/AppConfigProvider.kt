package config

/** Names the app build in every Flap request ("app" query value). */
interface AppConfigProvider {
    val appName: String
}
