/*
 * Turns Retrofit responses and call failures into CallResult values. adapt sends successful
 * responses to successResult and all others to errorResult. fromThrowable maps exceptions to
 * results and goes back through adapt when an HttpException carries a response.
 */
package app.net

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.lang.reflect.Type

internal fun <S : Any, E : Any> Response<S>.adapt(
    successType: Type,
    errorConverter: Converter<ResponseBody, E>
): CallResult<S, E> {
    return if (isSuccessful) successResult(successType) else errorResult(errorConverter)
}

@Suppress("UNCHECKED_CAST")
internal fun <S : Any, E : Any> Throwable.fromThrowable(
    successType: Type,
    errorConverter: Converter<ResponseBody, E>
): CallResult<S, E> {
    return when (this) {
        is IOException -> CallResult.NetworkError(this)
        is HttpException -> {
            // HttpException.response() has no body type, so it is cast before being adapted.
            response().let {
                if (it == null) {
                    CallResult.ServerError(null, null)
                } else {
                    (it as Response<S>).adapt(successType, errorConverter)
                }
            }
        }
        else -> CallResult.UnknownError(this, null)
    }
}

private fun <S : Any, E : Any> Response<S>.successResult(
    successType: Type
): CallResult<S, E> {
    // A null body counts as success only when the expected type is Unit; otherwise it becomes a
    // ServerError with no data.
    return body()?.let {
        CallResult.Success(it, this)
    } ?: run {
        // Body is null,
        // If request was successful but it is a Unit,
        // i.e. Body = null is expected
        if (successType == Unit::class.java) {
            CallResult.Success(Unit as S, this)
        } else {
            CallResult.ServerError(null, this)
        }
    }
}

private fun <S : Any, E : Any> Response<S>.errorResult(
    errorConverter: Converter<ResponseBody, E>
): CallResult.Failure<S, E> {
    // If the error body fails to convert, the exception becomes an UnknownError that still carries
    // the response; with no error body at all, the result is a ServerError with null data.
    return errorBody()?.let {
        try {
            CallResult.ServerError(errorConverter.convert(it), this)
        } catch (e: Throwable) {
            CallResult.UnknownError(e, this)
        }
    } ?: CallResult.ServerError(null, this)
}
