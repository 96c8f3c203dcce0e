package json

import kotlinx.serialization.json.Json

/**
 * The kotlinx [Json] configuration the app's serializable classes are read and written with:
 * unknown keys are ignored and nulls for missing values are left out.
 */
object JsonProvider {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    @JvmStatic
    fun json(): Json = json

    @JvmStatic
    fun instance(): Json = json
}
