/*
 * Serializable image description holding nullable URLs at several sizes, plus original dimensions,
 * hints, attribution and a save flag; any field missing from the input takes its default.
 */
package com.flipboard.networking.flap.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three original_* snake_case keys map onto camelCase properties; a missing width or height
 * decodes as 0, and a missing canSaveImage decodes as true.
 */
@Serializable
class Image(
    val originalURL: String? = null,
    val smallURL: String? = null,
    val mediumURL: String? = null,
    val largeURL: String? = null,
    val xlargeURL: String? = null,
    @SerialName("original_width") val originalWidth: Int = 0,
    @SerialName("original_height") val originalHeight: Int = 0,
    @SerialName("original_hints") val originalHints: String? = null,
    val attribution: String? = null,
    val canSaveImage: Boolean = true
)
