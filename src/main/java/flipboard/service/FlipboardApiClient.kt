package flipboard.service

/**
 * Client of the Flipboard API, made by ObjectSupplier.
 */
class FlipboardApiClient
