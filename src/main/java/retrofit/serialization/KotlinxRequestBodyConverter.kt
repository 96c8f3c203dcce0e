package retrofit.serialization

import retrofit2.Converter
import okhttp3.MediaType
import okhttp3.RequestBody
import kotlinx.serialization.SerializationStrategy

/**
 * A simple [Converter] which serializes HTTP request bodies using specified [saver]
 * with specified [contentType].
 */
internal class KotlinxRequestBodyConverter<T>(
    private val contentType: MediaType,
    private val saver: SerializationStrategy<T>,
    private val serializer: KotlinxSerializerAdapter,
) : Converter<T, RequestBody> {
    /**
     * Encodes with the strategy picked from the parameter type. The body's media type is always
     * the factory's contentType.
     */
    override fun convert(value: T): RequestBody {
        return serializer.serialize(this.contentType, saver, value)
    }
}
