package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The status envelope every Flap response carries; subclasses add their payload. A response
 * without "success" counts as a failure.
 */
@Serializable
open class FlapResult {
    @SerialName("success")
    var isSuccess: Boolean = false
    var code: Int = 0
    var time: Long = 0
    @SerialName("errorcode")
    var errorCode: Int = 0
    @SerialName("errormessage")
    var errorMessage: String? = null
    @SerialName("displaymessage")
    var displayMessage: String? = null
    var message: String? = null
}
