// Stand-in for the Sourcepoint CMP SDK (com.sourcepoint.cmplibrary), which is not served here:
// only the members the app calls. Sourcepoint's servers are not reachable, so no message or
// privacy manager ever loads: every load ends in SpClient.onError, and no consent is stored.
package com.sourcepoint.cmplibrary.creation

import android.app.Activity
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SpConfig

class SpCmpBuilder {
    var activity: Activity? = null
    var spConfig: SpConfig? = null
    var authId: String? = null
    var spClient: SpClient? = null

    fun build(): SpConsentLib {
        val client = checkNotNull(spClient) { "spClient is missing" }
        checkNotNull(activity) { "activity is missing" }
        checkNotNull(spConfig) { "spConfig is missing" }
        return UnreachableConsentLib(client)
    }
}

fun spConsentLibLazy(dsl: SpCmpBuilder.() -> Unit): Lazy<SpConsentLib> = lazy { SpCmpBuilder().apply(dsl).build() }

/** Answers every load as the SDK does when its servers can't be reached. */
private class UnreachableConsentLib(private var client: SpClient?) : SpConsentLib {
    override fun loadMessage(authId: String?) {
        client?.onError(IllegalStateException("Consent message could not be loaded: the consent service is unreachable"))
    }

    override fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType) {
        client?.onError(IllegalStateException("Privacy manager $pmId could not be loaded: the consent service is unreachable"))
    }

    override fun dispose() {
        client = null
    }
}
