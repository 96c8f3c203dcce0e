package config

/** Where the Flap API lives and whether requests ask for a tracing header. */
interface FlapConfigProvider {
    val baseUrl: String
    val isJaegerDebugEnabled: Boolean
}
