/*
 * Connects a kotlinx serialization adapter to Retrofit: for each body type it finds a serializer
 * and wraps it in a request or response converter.
 */
package retrofit.serialization

import retrofit2.Converter
import retrofit2.Retrofit
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import java.lang.reflect.Type

/**
 * Converter factory backed by a [KotlinxSerializerAdapter].
 */
internal class KotlinxConverterFactory(
    private val contentType: MediaType,
    private val serializer: KotlinxSerializerAdapter,
) : Converter.Factory() {

    /**
     * Never returns null, so whenever Retrofit consults this factory it claims the type instead of
     * passing it on to later factories.
     */
    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<Annotation>, methodAnnotations: Array<Annotation>, retrofit: Retrofit): Converter<*, RequestBody> {
        val saver = serializer.serializerFor(type)
        return KotlinxRequestBodyConverter(contentType, saver, serializer)
    }


    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
        val loader = serializer.serializerFor(type)
        return KotlinxResponseBodyConverter(loader, serializer)
    }


}
