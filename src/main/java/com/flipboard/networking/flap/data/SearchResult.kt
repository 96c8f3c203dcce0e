/*
 * Holds a decoded search response; stream, code and time default to null when absent.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult(
    val stream : List<SearchResultCategory>? = null,
    val code : Int? = null,
    val time : Long? = null
)
