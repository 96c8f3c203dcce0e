package helpers

import flipboard.model.AdHints
import flipboard.model.AdUnit
import utils.AdUnitUtils

/** The hints' first DFP ad unit that has a unit id; null when there is none. */
fun AdHints.findDfpAdUnit(): AdUnit? = AdUnitUtils.findDfpAdUnit(this)
