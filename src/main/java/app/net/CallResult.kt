package app.net

import java.io.IOException
import okhttp3.Headers
import retrofit2.Response

/**
 * A success carries a possibly null body plus the raw response. Every failure exposes an error.
 */
sealed interface CallResult<S: Any, E: Any> {
    data class Success<S: Any, E: Any>(
        val body: S?,
        val response: Response<*>
    ): CallResult<S, E>

    interface Failure<S: Any, E: Any>: CallResult<S, E> {
        val error: Throwable?
    }

    /** An error returned by the server. */
    data class ServerError<S: Any, E: Any>(
        val body: E?,
        val response: Response<*>?
    ): Failure<S, E> {
        /**
         * A server error is a response rather than an exception, so error is always null.
         */
        override val error: Throwable? = null
        /**
         * Code and headers are null when no response is attached.
         */
        val code: Int? = response?.code()
        val headers: Headers? = response?.headers()
    }

    /**
     * A failure without an HTTP response, carrying the [IOException] raised while calling the API
     * endpoint.
     */
    data class NetworkError<S: Any, E: Any>(
        override val error: IOException
    ) : Failure<S, E>

    /**
     * An unknown error occurred, and a [Throwable] will be returned with more details about the
     * exception.
     */
    data class UnknownError<S: Any, E: Any>(
        override val error: Throwable,
        val response: Response<*>?
    ): Failure<S, E> {
        /**
         * Code and headers are null when the failure came without a response.
         */
        val code: Int? = response?.code()
        val headers: Headers? = response?.headers()
    }
}
