// Stand-in for the Sourcepoint CMP SDK (com.sourcepoint.cmplibrary), which is not served here:
// only the members the app calls. Sourcepoint's servers are not reachable, so no message or
// privacy manager ever loads: every load ends in SpClient.onError, and no consent is stored.
package com.sourcepoint.cmplibrary.creation

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.SpConfig

class SpConfigDataBuilder {
    private var accountId = 0
    private var propertyId = 0
    private var propertyName = ""
    private var campaignsEnv = CampaignsEnv.PUBLIC
    private val campaigns = mutableListOf<CampaignType>()

    fun addAccountId(accountId: Int) = apply { this.accountId = accountId }
    fun addPropertyId(propertyId: Int) = apply { this.propertyId = propertyId }
    fun addPropertyName(propertyName: String) = apply { this.propertyName = propertyName }
    fun addCampaignsEnv(campaignsEnv: CampaignsEnv) = apply { this.campaignsEnv = campaignsEnv }
    fun addCampaign(campaignType: CampaignType) = apply { campaigns += campaignType }

    fun build(): SpConfig = SpConfig(accountId, propertyId, propertyName, campaigns.toList(), campaignsEnv)
}

fun config(dsl: SpConfigDataBuilder.() -> Unit): SpConfig = SpConfigDataBuilder().apply(dsl).build()
