package com.flipboard.commentary

import app.net.CallResult
import com.flipboard.networking.flap.data.FlapResult
import json.JsonProvider
import kotlinx.serialization.json.Json
import java.io.IOException

/** The kotlinx configuration the commentary failure logs are written with. */
internal val appJson: Json
    get() = JsonProvider.json()

/**
 * The Flap status a call came back with: the body of a success, or null when the call failed
 * without one (a transport failure, or an error body that isn't a Flap result).
 */
internal fun <S : FlapResult> CallResult<S, *>.toResult(): FlapResult? =
    when (this) {
        is CallResult.Success -> body
        is CallResult.ServerError -> body as? FlapResult
        else -> null
    }

/** True for failures of the connection itself (no answer from the server). */
internal val Throwable.isNetworkException: Boolean
    get() = this is IOException

