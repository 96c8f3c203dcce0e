/*
 * Pairs a preroll reason with an optional, mutable ad tag URI, giving value equality over both
 * fields.
 */
package flipboard.service

import android.net.Uri
import flipboard.toolbox.usage.UsageEvent

class PrerollInfo(
    val reason: UsageEvent.PrerollReason,
    var adTagUri: Uri? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrerollInfo) return false

        if (reason != other.reason) return false
        if (adTagUri != other.adTagUri) return false

        return true
    }

    override fun hashCode(): Int {
        var result = reason.hashCode()
        // Uses the usual 31 multiplier; a null URI adds 0, so two infos with the same reason and
        // no URI hash alike.
        result = 31 * result + (adTagUri?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PrerollInfo(reason=$reason, adTagUri=$adTagUri)"
    }
}
