package consent.setup

import app.session.CampaignManager
import logging.ConsentLogger
import models.ConsentConfig
import models.ConsentRequest
import models.ConsentResult
import network.NetworkClient
import options.ConsentFlowOptions
import sources.ConsentSource
import steps.ConsentStep
import storage.DataStorage
import tasks.ExecManager
import tasks.Task
import utils.ConsentManagerUtils

/**
 * Stand-in for Sourcepoint CMP (not served here): the consent service. No consent flow or UI is
 * available, so every flow fails and every UI request reports an error.
 */
internal class ConsentServiceImpl(
    nc: NetworkClient,
    campaignManager: CampaignManager,
    consentManagerUtils: ConsentManagerUtils,
    dataStorage: DataStorage,
    logger: ConsentLogger,
    execManager: ExecManager
) : ConsentService, NetworkClient by nc, CampaignManager by campaignManager {

    override fun createConsentFlow(
        location: ConsentSource,
        options: ConsentFlowOptions,
        onStep: (ConsentStep) -> Unit,
        source: String
    ): Task<ConsentConfig> = Task.Failure(UnsupportedOperationException("consent service unavailable"))

    override fun showConsentUi(
        request: ConsentRequest,
        onSuccess: (ConsentResult) -> Unit,
        onReposition: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        onError(UnsupportedOperationException("consent service unavailable"))
    }
}
