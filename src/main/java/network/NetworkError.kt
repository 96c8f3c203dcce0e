package network

/** Why a request to the web API failed. */
sealed class NetworkError {
    /** No HTTP answer: the connection could not be made or broke off. */
    data class ConnectionError(val cause: Throwable?) : NetworkError()

    /** The server answered with an error status or a body saying the call failed. */
    data object ServerError : NetworkError()

    /** Anything else, for example a body that could not be read. */
    data class UnknownError(val cause: Throwable?) : NetworkError()
}
