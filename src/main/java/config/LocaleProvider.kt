package config

/** Language and content-guide locale sent with every Flap request. */
interface LocaleProvider {
    val language: String
    val localeCg: String
}
