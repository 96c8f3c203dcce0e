/*
 * Serializable type with no properties; it carries no decoded fields.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class ErrorResponse
