/*
 * A FlapResult subtype carrying one optional string, null when absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class StringFlapResult(
    val result: String? = null
): FlapResult()
