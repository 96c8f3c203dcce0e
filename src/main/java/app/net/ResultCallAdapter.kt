/*
 * Retrofit adapter for endpoints that return Deferred<CallResult<S, E>>. It starts the request and
 * completes a deferred from Retrofit's callback, passing failures to fromThrowable and responses
 * to adapt.
 */
package app.net

import java.lang.reflect.Type
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response

internal class ResultCallAdapter<S: Any, E: Any>(
    private val successType: Type,
    private val errorConverter: Converter<ResponseBody, E>
) : CallAdapter<S, Deferred<out CallResult<S, E>>> {

    override fun responseType(): Type {
        return successType
    }

    override fun adapt(call: Call<S>): Deferred<out CallResult<S, E>> {
        val deferred = CompletableDeferred<CallResult<S, E>>()
        // Cancelling the returned deferred also cancels the underlying HTTP call; a normal
        // completion leaves the call untouched.
        deferred.invokeOnCompletion {
            if (deferred.isCancelled) {
                call.cancel()
            }
        }

        // enqueue runs the request asynchronously, so adapt returns the deferred at once. If a
        // callback arrives after cancellation, complete has no effect.
        call.enqueue(object : Callback<S> {
            override fun onFailure(call: Call<S>, t: Throwable) {
                deferred.complete(t.fromThrowable(successType, errorConverter))
            }

            override fun onResponse(call: Call<S>, response: Response<S>) {
                deferred.complete(response.adapt(successType, errorConverter))
            }
        })

        return deferred
    }
}
