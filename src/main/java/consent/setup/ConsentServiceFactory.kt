/*
 * Adds a create function to ConsentService's companion, so callers write
 * ConsentService.create(...) and receive a ConsentServiceImpl built from the six given
 * dependencies.
 */
package consent.setup

import app.session.CampaignManager
import logging.ConsentLogger
import network.NetworkClient
import storage.DataStorage
import tasks.ExecManager
import utils.ConsentManagerUtils

fun ConsentService.Companion.create(
    nc: NetworkClient,
    campaignManager: CampaignManager,
    consentManagerUtils: ConsentManagerUtils,
    dataStorage: DataStorage,
    logger: ConsentLogger,
    execManager: ExecManager
): ConsentService {
    // The dependencies are passed through in the same order. Callers only see the ConsentService
    // interface.
    return ConsentServiceImpl(
        nc,
        campaignManager,
        consentManagerUtils,
        dataStorage,
        logger,
        execManager
    )
}
