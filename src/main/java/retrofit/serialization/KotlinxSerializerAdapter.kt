/*
 * Adapts one kotlinx serialization format to OkHttp bodies for a Retrofit converter. The format is
 * checked at every call: a StringFormat goes through text and a BinaryFormat through bytes. Any
 * other format throws IllegalArgumentException on first use, not when the adapter is built.
 */
package retrofit.serialization

import java.lang.reflect.Type
import kotlinx.serialization.BinaryFormat
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialFormat
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

/**
 * Bridges a kotlinx [SerialFormat] to Retrofit: looks up serializers for Java types and encodes or
 * decodes bodies as text ([StringFormat]) or bytes ([BinaryFormat]).
 */
sealed class KotlinxSerializerAdapter {
    abstract fun <T> deserialize(loader: DeserializationStrategy<T>, body: ResponseBody): T
    abstract fun <T> serialize(contentType: MediaType, saver: SerializationStrategy<T>, value: T): RequestBody

    protected abstract val format: SerialFormat

    /**
     * The type is resolved through the format's serializers module. If it has no serializer,
     * kotlinx throws SerializationException.
     */
    fun serializerFor(type: Type): KSerializer<Any> = format.serializersModule.serializer(type)

    class Adapter(override val format: SerialFormat) : KotlinxSerializerAdapter() {
        // Both branches read the whole body into memory, and body.string() or body.bytes() closes
        // it afterwards.
        override fun <T> deserialize(loader: DeserializationStrategy<T>, body: ResponseBody): T =
            when (val f = format) {
                is StringFormat -> f.decodeFromString(loader, body.string())
                is BinaryFormat -> f.decodeFromByteArray(loader, body.bytes())
                else -> throw IllegalArgumentException("Unsupported format: $f")
            }

        // The given content type goes into the RequestBody unchanged. The adapter never derives it
        // from the format.
        override fun <T> serialize(contentType: MediaType, saver: SerializationStrategy<T>, value: T): RequestBody =
            when (val f = format) {
                is StringFormat -> f.encodeToString(saver, value).toRequestBody(contentType)
                is BinaryFormat -> f.encodeToByteArray(saver, value).toRequestBody(contentType)
                else -> throw IllegalArgumentException("Unsupported format: $f")
            }
    }
}
