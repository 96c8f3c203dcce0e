package app.session

/**
 * The campaign side of the consent service (see consent.setup.ConsentService): which consent
 * campaigns (GDPR, CCPA) run. The service exposes no campaign members of its own yet.
 */
interface CampaignManager
