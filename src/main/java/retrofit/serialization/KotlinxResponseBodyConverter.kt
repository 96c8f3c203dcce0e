/*
 * Decodes a Retrofit response body into T by handing the body and the deserialization strategy
 * chosen at factory time to the shared adapter.
 */
package retrofit.serialization

import retrofit2.Converter
import okhttp3.ResponseBody
import kotlinx.serialization.DeserializationStrategy

internal class KotlinxResponseBodyConverter<T : Any>(
    private val loader: DeserializationStrategy<T>,
    private val serializer: KotlinxSerializerAdapter,
) : Converter<ResponseBody, T> {
    override fun convert(value: ResponseBody): T {
        return serializer.deserialize(loader, value)
    }
}
