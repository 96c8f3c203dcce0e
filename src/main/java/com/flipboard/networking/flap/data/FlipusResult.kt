package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Answer to resolving a flip.it URL: [flus] names the resource and whether resolving worked, and
 * [items] holds the raw resources by id, decoded by the caller.
 */
@Serializable
class FlipusResult(
    val flus: Flus? = null,
    val items: Map<String, JsonElement>? = null
) : FlapResult() {

    @Serializable
    class Flus(
        val id: String? = null,
        val success: Boolean = false,
        val url: String? = null
    )
}
