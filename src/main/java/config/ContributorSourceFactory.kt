/*
 * Each call builds a new ContributorSource from the context and app config.
 */
package config

import android.content.Context

object ContributorSourceFactory {
    @JvmStatic
    fun provide(context: Context, appConfigProvider: AppConfigProvider): ContributorSource =
        ContributorSource(context, appConfigProvider)
}
