package core

import config.AppConfigProvider
import config.ContributorSource
import config.DisplayConfigProvider
import config.LocaleProvider
import java.util.Locale
import okhttp3.Interceptor
import user.UserInfoProvider

/**
 * The Flap API's second interceptor: adds the values FlapClient sends that the URL interceptor
 * does not (app version, device model, full locale). A value the request already carries is kept.
 */
object ContributorInterceptor {
    @JvmStatic
    fun create(
        appConfigProvider: AppConfigProvider,
        localeProvider: LocaleProvider,
        displayConfigProvider: DisplayConfigProvider,
        contributorSource: ContributorSource,
        userInfoProvider: UserInfoProvider,
    ): Interceptor = Interceptor { chain ->
        val request = chain.request()
        val url = request.url.newBuilder()
        fun addIfMissing(name: String, value: String) {
            if (request.url.queryParameter(name) == null) {
                url.addQueryParameter(name, value)
            }
        }
        addIfMissing("ver", contributorSource.versionName)
        addIfMissing("device", contributorSource.deviceModel)
        addIfMissing("locale", Locale.getDefault().toString())
        chain.proceed(request.newBuilder().url(url.build()).build())
    }
}
