package network

import app.net.CallResult
import com.flipboard.networking.flap.data.FlapResult

/** The outcome of a web API call, as repositories hand it to view models. */
sealed class FetchResult<out T> {
    data class Success<T>(val value: T) : FetchResult<T>()

    /** [code] is the HTTP or Flap status when there was an answer; [message] the server's text. */
    data class Failure(
        val error: NetworkError,
        val code: Int? = null,
        val message: String? = null,
    ) : FetchResult<Nothing>()
}

/**
 * Maps a Flap call to a [FetchResult]: a body whose success flag is set gives [FetchResult.Success]
 * with [onSuccess] of it; a body without it, a server error status, or a transport failure gives
 * [FetchResult.Failure].
 */
fun <S : FlapResult, E : Any, T> CallResult<S, E>.toFetchResult(onSuccess: (S) -> T): FetchResult<T> =
    when (this) {
        is CallResult.Success -> {
            val body = body
            if (body != null && body.isSuccess) {
                FetchResult.Success(onSuccess(body))
            } else {
                FetchResult.Failure(
                    NetworkError.ServerError,
                    body?.code,
                    body?.displayMessage ?: body?.errorMessage ?: body?.message,
                )
            }
        }
        is CallResult.ServerError -> FetchResult.Failure(NetworkError.ServerError, code, response?.message())
        is CallResult.NetworkError -> FetchResult.Failure(NetworkError.ConnectionError(error))
        is CallResult.UnknownError -> FetchResult.Failure(NetworkError.UnknownError(error), code, error.message)
        else -> FetchResult.Failure(NetworkError.UnknownError((this as? CallResult.Failure<*, *>)?.error))
    }
