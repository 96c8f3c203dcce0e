package com.flipboard.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A magazine or board the user owns or contributes to. The section id of a magazine is its
 * remote id.
 */
@Serializable
data class Magazine(
    val title: String = "",
    @SerialName("remoteid") val id: String,
    val service: String? = null,
    @SerialName("magazineTarget") val target: String? = null,
    val description: String = "",
    @SerialName("imageURL") val imageUrl: String? = null,
    @SerialName("magazineDateCreated") val dateCreated: Long = 0,
    val targetId: String? = null,
    @SerialName("magazineVisibility") val visibility: String? = null,
    @SerialName("magazineCategory") val category: String? = null,
    @SerialName("magazineIsDefault") val isDefault: Boolean = false,
    @SerialName("userid") val userId: String? = null,
    val exchange: Boolean = false,
) : java.io.Serializable {
    val remoteId: String get() = id
    val sectionId: String get() = id
}
