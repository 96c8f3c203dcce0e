/*
 * Declares a consent service that also acts as a network client and campaign manager. It builds a
 * consent flow as a Task, reporting each step through onStep, and shows consent UI with success,
 * reposition and error callbacks.
 */
package consent.setup

import app.session.CampaignManager
import models.ConsentConfig
import models.ConsentRequest
import models.ConsentResult
import network.NetworkClient
import options.ConsentFlowOptions
import sources.ConsentSource
import steps.ConsentStep
import tasks.Task

interface ConsentService : NetworkClient, CampaignManager {

    /**
     * The empty companion exists so that factory extensions such as create can be called as
     * ConsentService.create(...).
     */
    companion object

    fun createConsentFlow(
        location: ConsentSource,
        options: ConsentFlowOptions,
        onStep: (ConsentStep) -> Unit,
        source: String
    ): Task<ConsentConfig>

    fun showConsentUi(
        request: ConsentRequest,
        onSuccess: (ConsentResult) -> Unit,
        onReposition: () -> Unit,
        onError: (Throwable) -> Unit
    )
}
