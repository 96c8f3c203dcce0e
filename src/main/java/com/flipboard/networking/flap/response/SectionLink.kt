/*
 * Models a linked section for kotlinx.serialization, carrying its identity, display text, image,
 * privacy flag and author details.
 */
package com.flipboard.networking.flap.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a key decodes to null or false instead of
 * failing; remoteid, private and userID are the serialized names of three properties.
 */
@Serializable
class SectionLink (
    @SerialName("remoteid") val remoteId: String? = null,
    val feedType: String? = null,
    val type: String? = null,
    val service: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: Image? = null,
    val imageURL: String? = null,
    @SerialName("private") val isPrivate: Boolean = false,
    @SerialName("userID") val userId: String? = null,
    val username: String? = null,
    val inReplyToAuthor: Boolean = false,
    val referringText: String? = null,
    val referringTextLoc: List<Int>? = null
)
