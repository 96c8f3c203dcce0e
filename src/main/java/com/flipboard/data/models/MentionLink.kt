package com.flipboard.data.models

import kotlinx.serialization.Serializable

/**
 * A mention sent with a comment: the mentioned profile's id and where the mention stands in the
 * comment text, as [start, length]. The field names are those of the server's mention JSON.
 */
@Serializable
data class MentionLink(
    val id: String,
    val textLoc: List<Int>,
    val type: String = "user"
)
