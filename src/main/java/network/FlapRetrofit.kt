package network

import config.AppConfigProvider
import config.DisplayConfigProvider
import config.FlapConfigProvider
import config.LocaleProvider
import json.JsonUtil
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import user.UserInfoProvider

/**
 * Builds the Retrofit services of the v1 Flap API that the Java side declares (flipboard.service's
 * FlipboardApi): Gson models (JsonUtil's Gson) and RxJava 3 Observables.
 *
 * Their paths name the user as a `{uid}` segment with no @Path parameter; the interceptor of
 * [FlapNetworkModule.createInterceptor] fills it with the user id of [UserInfoProvider] (or the
 * userid query value a call sets) and adds the common query values, the same way it does for
 * network.FlapApi.
 */
object FlapRetrofit {

    @JvmStatic
    fun <T> create(
        service: Class<T>,
        okHttpClient: OkHttpClient,
        appConfigProvider: AppConfigProvider,
        displayConfigProvider: DisplayConfigProvider,
        localeProvider: LocaleProvider,
        flapConfigProvider: FlapConfigProvider,
        userInfoProvider: UserInfoProvider,
        extraInterceptors: List<Interceptor> = emptyList(),
    ): T {
        val flapUrlInterceptor = FlapNetworkModule().createInterceptor(
            appConfigProvider,
            displayConfigProvider,
            localeProvider,
            flapConfigProvider,
            userInfoProvider,
        )
        val client = okHttpClient.newBuilder().apply {
            interceptors().add(flapUrlInterceptor)
            interceptors().addAll(extraInterceptors)
        }.build()
        return Retrofit.Builder()
            .client(client)
            .baseUrl(withSlash(flapConfigProvider.baseUrl))
            .addConverterFactory(GsonConverterFactory.create(JsonUtil.gson()))
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
            .create(service)
    }

    /** Retrofit resolves the relative v1/ paths against a base URL that ends with a slash. */
    @JvmStatic
    fun withSlash(baseUrl: String): String = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
}
