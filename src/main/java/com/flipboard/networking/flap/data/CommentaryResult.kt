/*
 * Serializable FlapResult holding an optional list of commentary items; equality, hashing and text
 * form depend only on that list.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
class CommentaryResult (
    val items: List<CommentaryResultItem>? = null
) : FlapResult() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is CommentaryResult) return false
        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        // A null list hashes to 0, consistent with equals treating two null lists as equal.
        return items?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "CommentaryResult(items=$items)"
    }
}
