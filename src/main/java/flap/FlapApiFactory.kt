package flap

import config.FlapConfigProvider
import network.FlapApi
import network.FlapNetworkModule
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Converter

/** Builds the Flap API through the network module: base client, server config, the two Flap interceptors, converters. */
object FlapApiFactory {
    @JvmStatic
    fun create(
        module: FlapNetworkModule,
        okHttpClient: OkHttpClient,
        flapConfigProvider: FlapConfigProvider,
        flapUrlInterceptor: Interceptor,
        sharedDataInterceptor: Interceptor,
        converterFactories: Set<Converter.Factory>,
    ): FlapApi = module.createFlapApi(
        okHttpClient,
        flapConfigProvider,
        flapUrlInterceptor,
        sharedDataInterceptor,
        converterFactories,
    )
}
