package config

import java.util.Locale

/** The display values of every Flap request ("screensize" as FlapClient formats it, and "variant"). */
object ConfigValuesFactory {
    @JvmStatic
    fun provide(remoteConfig: RemoteConfig): DisplayConfigProvider = object : DisplayConfigProvider {
        override val screenSize: String
            get() = String.format(Locale.US, "%.1f", remoteConfig.displayDensity)

        override val variant: String
            get() = remoteConfig.variant
    }
}
