package subscribe

/**
 * The app graph's module for the magazine subscription client; it holds no state, the client is
 * built from the Flap API handed to SubscribeClientFactory.
 */
class NetworkModule
