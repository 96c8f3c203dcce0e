/*
 * Serializable holder for a "boards" array; a missing field decodes as empty.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BoardResult(

    @SerialName(value = "boards")
    val boards: List<TocResult> = emptyList()
)
