package utils

import flipboard.model.AdHints
import flipboard.model.AdUnit

object AdUnitUtils {
    const val TYPE_DFP = "dfp"

    /** The first of the hints' ad units that belongs to DFP and has a unit id, null when there is none. */
    @JvmStatic
    fun findDfpAdUnit(adHints: AdHints): AdUnit? = adHints.units?.firstOrNull { it.type == TYPE_DFP && it.unit_id != null }
}
