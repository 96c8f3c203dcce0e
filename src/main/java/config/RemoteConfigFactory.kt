/*
 * Each call builds a new RemoteConfig; settings must be the store holding the NGL variant flag it
 * reads.
 */
package config

import android.content.Context
import android.content.SharedPreferences

object RemoteConfigFactory {
    @JvmStatic
    fun provide(
        context: Context,
        appConfigProvider: AppConfigProvider,
        settings: SharedPreferences,
        secureStore: SharedPreferences,
    ): RemoteConfig = RemoteConfig(context, appConfigProvider, settings, secureStore)
}
