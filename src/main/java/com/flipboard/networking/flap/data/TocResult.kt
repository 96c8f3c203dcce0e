/*
 * Serializable record pairing a required remoteid with an optional feedType, which is null when
 * absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class TocResult(
    var remoteid: String,
    var feedType: String? = null
)
