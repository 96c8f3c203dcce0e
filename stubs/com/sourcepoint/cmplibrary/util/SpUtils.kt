// Stand-in for the Sourcepoint CMP SDK (com.sourcepoint.cmplibrary), which is not served here:
// only the members the app calls. Sourcepoint's servers are not reachable, so no message or
// privacy manager ever loads: every load ends in SpClient.onError, and no consent is stored.
package com.sourcepoint.cmplibrary.util

import android.content.Context
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.SPConsents

/** No campaign applies: nothing was ever received from the consent service. */
fun campaignApplies(context: Context, campaign: CampaignType): Boolean = false

/** No consent is stored. */
fun userConsents(context: Context): SPConsents = SPConsents()

/** The stand-in stores nothing, so there is nothing to clear. */
fun clearAllData(context: Context) {
}
