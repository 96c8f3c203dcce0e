package retrofit.serialization

import retrofit2.Converter
import okhttp3.MediaType
import kotlinx.serialization.SerialFormat

/**
 * Returns a [Converter.Factory] for [SerialFormat] data with specified [contentType].
 */
public fun SerialFormat.asConverterFactory(contentType: MediaType): Converter.Factory = KotlinxConverterFactory(contentType, KotlinxSerializerAdapter.Adapter(this))
