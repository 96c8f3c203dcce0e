package flipmodel

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * One item resolved from a flip.it link (an entry of FlipusResult.items): what the composer shows
 * of the link before it is flipped.
 */
@Serializable
class FlipResult(
    val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val authorName: String? = null,
    val authorUsername: String? = null,
    val authorAvatarUrl: String? = null,
    val date: FlipDate? = null,
    val images: List<FlipImage>? = null,
)

/** An image of the item at the sizes the server has. */
@Serializable
class FlipImage(
    val thumbnail: FlipImageSize? = null,
    val small: FlipImageSize? = null,
    val medium: FlipImageSize? = null,
    val large: FlipImageSize? = null,
)

@Serializable
class FlipImageSize(
    val url: String? = null,
    val width: Int = 0,
    val height: Int = 0,
)

/**
 * The item's date as sent: a number (epoch seconds or milliseconds) or a date string; [value] is
 * its text, read by common.DateParser.
 */
@Serializable(with = FlipDate.Serializer::class)
class FlipDate(val value: String?) {
    object Serializer : KSerializer<FlipDate> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("flipmodel.FlipDate", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): FlipDate {
            val text = if (decoder is JsonDecoder) {
                (decoder.decodeJsonElement() as? JsonPrimitive)?.contentOrNull
            } else {
                decoder.decodeString()
            }
            return FlipDate(text)
        }

        override fun serialize(encoder: Encoder, value: FlipDate) {
            encoder.encodeString(value.value ?: "")
        }
    }
}
