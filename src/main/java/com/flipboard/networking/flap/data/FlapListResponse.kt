package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * A Flap response whose payload is a list in "items"; a missing list decodes as empty.
 */
@Serializable
class FlapListResponse<T>(
    val items: List<T> = emptyList()
) : FlapResult()
