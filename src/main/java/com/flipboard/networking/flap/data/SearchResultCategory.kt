/*
 * Describes one search category (title, category, item list, moreResult), all nullable and
 * reassignable after decoding.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResultCategory(
    var categoryTitle : String? = null,
    var category : String? = null,
    var searchResultItems : List<SearchItemResult>? = null,
    var moreResult  : String ?= null
)
