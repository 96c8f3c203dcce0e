package flipboard.io

/** A change of the device's network, as NetworkManager.networkStateChanges reports it. */
sealed class NetworkState

/** A network became available. */
object NetworkAvailable : NetworkState()

/** The last network was lost. */
object NetworkLost : NetworkState()
