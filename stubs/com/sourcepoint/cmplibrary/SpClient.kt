// Stand-in for the Sourcepoint CMP SDK (com.sourcepoint.cmplibrary), which is not served here:
// only the members the app calls. Sourcepoint's servers are not reachable, so no message or
// privacy manager ever loads: every load ends in SpClient.onError, and no consent is stored.
package com.sourcepoint.cmplibrary

import android.view.View
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.exposed.SPConsents

interface SpClient {
    fun onUIFinished(view: View)
    fun onUIReady(view: View)
    fun onAction(view: View, consentAction: ConsentAction): ConsentAction
    fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController)
    fun onError(error: Throwable)
    fun onConsentReady(consent: SPConsents)
    fun onSpFinished(sPConsents: SPConsents)
    fun onNoIntentActivitiesFound(url: String)
}
