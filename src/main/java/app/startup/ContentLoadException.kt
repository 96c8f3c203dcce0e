/*
 * Runtime exception that wraps a cause together with an ErrorType, whose errorString is the short
 * code for that kind of failure.
 */
package app.startup

class ContentLoadException(val errorType: ErrorType, val originalCause: Throwable) :
        RuntimeException(originalCause) {
    enum class ErrorType(val errorString: String) {
        LOCATION_RETRIEVAL_TIMEOUT("client_gps_timeout"),
        LOCATION_RETRIEVAL_ERROR("client_gps_error"),
        LOCAL_TOPIC_ERROR("server_error"),
        LOCAL_TOPIC_TIMEOUT("server_timeout")
    }
}
