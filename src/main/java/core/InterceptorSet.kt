package core

import json.JsonProvider
import okhttp3.MediaType.Companion.toMediaType
import retrofit.serialization.asConverterFactory
import retrofit2.Converter

/** The converter the Flap API's Retrofit reads and writes bodies with: the app's kotlinx Json as JSON. */
object InterceptorSet {
    @JvmStatic
    fun provide(): Converter.Factory =
        JsonProvider.json().asConverterFactory("application/json".toMediaType())
}
