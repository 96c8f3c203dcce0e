/*
 * Passes the network module and five config and user providers straight to
 * FlapNetworkModule.createInterceptor and returns the interceptor it builds.
 */
package flap

import config.AppConfigProvider
import config.DisplayConfigProvider
import config.FlapConfigProvider
import config.LocaleProvider
import network.FlapNetworkModule
import okhttp3.Interceptor
import user.UserInfoProvider

/** Builds the network module's Flap URL interceptor (common query values, user id, tracing header). */
object FlapInterceptorFactory {
    /**
     * Does nothing of its own beyond forwarding the arguments in the same order, so any change to
     * what requests receive must be made in module.createInterceptor.
     */
    @JvmStatic
    fun create(
        module: FlapNetworkModule,
        appConfigProvider: AppConfigProvider,
        displayConfigProvider: DisplayConfigProvider,
        localeProvider: LocaleProvider,
        flapConfigProvider: FlapConfigProvider,
        userInfoProvider: UserInfoProvider,
    ): Interceptor = module.createInterceptor(
        appConfigProvider,
        displayConfigProvider,
        localeProvider,
        flapConfigProvider,
        userInfoProvider,
    )
}
