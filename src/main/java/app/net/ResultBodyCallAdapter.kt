/*
 * Retrofit adapter for endpoints declared as Call<CallResult<S, E>>. It reports the success type
 * used for body conversion, and wraps each call in a ResultBodyCall that carries the error-body
 * converter.
 */
package app.net

import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Converter

internal class ResultBodyCallAdapter<S: Any, E: Any>(
    private val successType: Type,
    private val errorBodyConverter: Converter<ResponseBody, E>
): CallAdapter<S, Call<CallResult<S, E>>> {

    override fun responseType(): Type {
        return successType
    }

    override fun adapt(call: Call<S>): Call<CallResult<S, E>> {
        return ResultBodyCall(
            delegate = call,
            errorBodyConverter = errorBodyConverter,
            successType = successType,
        )
    }
}
