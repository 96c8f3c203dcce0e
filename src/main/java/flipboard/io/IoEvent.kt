package flipboard.io

/**
 * Base type of the events the app's IO layer (caches, network) publishes.
 */
abstract class IoEvent
