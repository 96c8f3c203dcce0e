package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry of a section search category; for profile results it names the user to mention.
 */
@Serializable
data class SearchItemResult(
    @SerialName("remoteid") val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val feedType: String? = null,
    val service: String? = null,
    val imageURL: String? = null,
    val username: String? = null,
    @SerialName("userDisplayName") val displayName: String? = null,
    val oauthAllowed: Boolean = false,
    val oauthPrefix: String? = null,
    val profileUrl: String? = null,
    val verified: Boolean = false
)
