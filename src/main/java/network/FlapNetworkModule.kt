/*
 * Wires up the flap client. createInterceptor builds an OkHttp interceptor that rewrites every
 * outgoing URL. createFlapApi puts that interceptor, a second one and the shared cookie jar onto a
 * copy of the given client, then builds the Retrofit FlapApi from it. The interceptor reads
 * locale, display, app and user values from the providers on each request, so later provider
 * changes reach later calls.
 */
package network

import okhttp3.Response
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import config.AppConfigProvider
import config.DisplayConfigProvider
import config.FlapConfigProvider
import config.LocaleProvider
import user.UserInfoProvider
import retrofit2.Converter
import retrofit2.Retrofit
import app.net.ResultCallAdapterFactory

class FlapNetworkModule(
) {
    /**
     * There is one jar per module, so every FlapApi built by the same module shares its cookies.
     */
    private val cookieJar = FlapCookieJar()

    private fun interceptWithHeaders(
        flapConfigProvider: FlapConfigProvider,
        userInfoProvider: UserInfoProvider,
        localeProvider: LocaleProvider,
        displayConfigProvider: DisplayConfigProvider,
        appConfigProvider: AppConfigProvider,
        chain: Interceptor.Chain
    ): Response {
        val currentUrl = chain.request().url;
        // An explicit userid query from the caller wins: it stops the default userid from being
        // added, and it is also the id written into {uid}.
        val userIdParam = currentUrl.queryParameter("userid")

        // The same id goes into both the jobid query and the jaeger-debug-id header, which ties
        // the two together.
        val jobId = RequestIdGenerator.nextId()
        val newUrl = currentUrl.newBuilder()
        if (currentUrl.queryParameter("lang") == null) {
            newUrl.addQueryParameter("lang", localeProvider.language)
        }
        newUrl.addQueryParameter("locale_cg", localeProvider.localeCg)
        newUrl.addQueryParameter("screensize", displayConfigProvider.screenSize)
        newUrl.addQueryParameter("variant", displayConfigProvider.variant)

        newUrl.addQueryParameter("app", appConfigProvider.appName)

        if (userIdParam == null) {
            newUrl.addQueryParameter("userid", userInfoProvider.userId)
        }
        newUrl.addQueryParameter("jobid", jobId)
        newUrl.addQueryParameter("tuuid", userInfoProvider.tuuid)

        // Optional parameter to define which userId to use, defaults to userId passed in "userid"
        if (currentUrl.pathSegments.indexOf("{uid}") > 0) {
            // For example, v1/social/comment/{uid} has the segments v1, social, comment and {uid},
            // so index 3 is replaced with the user id. A placeholder at index 0 would be left as
            // it is.
            val uidToInsert = userIdParam ?: userInfoProvider.userId
            newUrl.setPathSegment(currentUrl.pathSegments.indexOf("{uid}"), uidToInsert)
        }

        val newRequest = chain.request().newBuilder().url(newUrl.build())
        if (flapConfigProvider.isJaegerDebugEnabled) {
            newRequest.addHeader("jaeger-debug-id", "${userInfoProvider.debugIdPrefix}-$jobId")
        }
        return chain.proceed(newRequest.build())
    }

    fun createInterceptor(
        appConfigProvider: AppConfigProvider,
        displayConfigProvider: DisplayConfigProvider,
        localeProvider: LocaleProvider,
        flapConfigProvider: FlapConfigProvider,
        userInfoProvider: UserInfoProvider,
    ): Interceptor {
        return Interceptor { chain: Interceptor.Chain ->
            interceptWithHeaders(
                flapConfigProvider,
                userInfoProvider,
                localeProvider,
                displayConfigProvider,
                appConfigProvider,
                chain
            )
        }
    }

    fun createFlapApi(
        okHttpClient: OkHttpClient,
        flapConfigProvider: FlapConfigProvider,
        flapUrlInterceptor: Interceptor,
        sharedDataInterceptor: Interceptor,
        converterFactories: Set<Converter.Factory>,
    ): FlapApi {
        val baseUrl = flapConfigProvider.baseUrl
        val interceptors = listOf(flapUrlInterceptor, sharedDataInterceptor)
        val okHttp = with(okHttpClient.newBuilder()) {
            cookieJar(cookieJar)
            // These are added after any interceptors the given client already has, in the order
            // url interceptor, then shared data interceptor.
            interceptors().addAll(interceptors)
            build()
        }

        val retrofit = with(Retrofit.Builder()) {
            client(okHttp)

            baseUrl(
                // Ensure that the URL ends with a slash.
                if (baseUrl.endsWith("/")) {
                    baseUrl
                } else {
                    "${baseUrl}/"
                }
            )
            // Retrofit tries converters in the order they are added, which here is the set's
            // iteration order.
            converterFactories.forEach { converterFactory ->
                addConverterFactory(converterFactory)
            }

            addCallAdapterFactory(ResultCallAdapterFactory())
            build()
        }

        return retrofit.create(FlapApi::class.java)
    }
}
