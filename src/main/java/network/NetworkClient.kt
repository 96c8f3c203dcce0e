package network

/**
 * The network side of the consent service (see consent.setup.ConsentService). The service
 * exposes no network members of its own yet.
 */
interface NetworkClient
