package network

import `in`.d0_2
import `in`.w_2
import `in`.z_2
import config.AppConfigProvider
import config.DisplayConfigProvider
import config.FlapConfigProvider
import config.LocaleProvider
import user.UserInfoProvider
import ao.h_2

class FlapNetworkModule(
) {
    private val cookieJar = FlapCookieJar()

    private fun interceptWithHeaders(
        flapConfigProvider: FlapConfigProvider,
        userInfoProvider: UserInfoProvider,
        localeProvider: LocaleProvider,
        displayConfigProvider: DisplayConfigProvider,
        appConfigProvider: AppConfigProvider,
        chain: w_2.a_2
    ): d0_2 {
        val currentUrl = chain.l().k();
        // Read before the URL is rebuilt, so a caller-supplied userid is kept and takes priority
        // over the provider's.
        val userIdParam = currentUrl.q("userid")

        // One id per request, used both as the jobid query value and in the jaeger-debug-id header
        // so the two match.
        val jobId = RequestIdGenerator.nextId()
        val newUrl = currentUrl.k()
        if (currentUrl.q("lang") == null) {
            // A lang already on the request takes priority over the device language.
            newUrl.e("lang", localeProvider.language)
        }
        newUrl.e("locale_cg", localeProvider.localeCg)
        newUrl.e("screensize", displayConfigProvider.screenSize)
        newUrl.e("variant", displayConfigProvider.variant)

        newUrl.e("app", appConfigProvider.appName)

        if (userIdParam == null) {
            newUrl.e("userid", userInfoProvider.userId)
        }
        newUrl.e("jobid", jobId)
        newUrl.e("tuuid", userInfoProvider.tuuid)

        // Optional parameter to define which userId to use, defaults to userId passed in "userid"
        if (currentUrl.n().indexOf("{uid}") > 0) {
            val uidToInsert = userIdParam ?: userInfoProvider.userId
            newUrl.J(currentUrl.n().indexOf("{uid}"), uidToInsert)
        }

        // Only the URL changes; the rest of the original request is carried over.
        val newRequest = chain.l().i().r(newUrl.f())
        if (flapConfigProvider.isJaegerDebugEnabled) {
            newRequest.a("jaeger-debug-id", "${userInfoProvider.debugIdPrefix}-$jobId")
        }
        return chain.a(newRequest.b())
    }

    fun createInterceptor(
        appConfigProvider: AppConfigProvider,
        displayConfigProvider: DisplayConfigProvider,
        localeProvider: LocaleProvider,
        flapConfigProvider: FlapConfigProvider,
        userInfoProvider: UserInfoProvider,
    ): w_2 {
        // Each request runs through interceptWithHeaders with the providers captured here.
        return w_2 { chain: w_2.a_2 ->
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
        okHttpClient: z_2,
        flapConfigProvider: FlapConfigProvider,
        flapUrlInterceptor: w_2,
        sharedDataInterceptor: w_2,
        converterFactories: Set<h_2.a_2>,
    ): FlapApi {
        val baseUrl = flapConfigProvider.baseUrl
        val interceptors = listOf(flapUrlInterceptor, sharedDataInterceptor)
        val okHttp = with(okHttpClient.D()) {
            // Every client built by this module shares the one cookie jar.
            g(cookieJar)
            // Added after any interceptors already on okHttpClient, in this order, so
            // flapUrlInterceptor runs before sharedDataInterceptor.
            L().addAll(interceptors)
            b()
        }

        val retrofit = with(ao.b0_2.b_2()) {
            g(okHttp)

            d(
                // Ensure that the URL ends with a slash.
                if (baseUrl.endsWith("/")) {
                    baseUrl
                } else {
                    "${baseUrl}/"
                }
            )
            // Converter factories are added in set iteration order.
            converterFactories.forEach { converterFactory ->
                b(converterFactory)
            }

            a(je.d_2())
            e()
        }

        return retrofit.b(FlapApi::class.java)
    }
}
