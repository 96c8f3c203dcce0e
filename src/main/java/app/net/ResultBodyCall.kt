/*
 * Wraps a Retrofit call so that callers always get a successful Response whose body is a
 * CallResult built from the delegate's outcome. Both enqueue and execute send responses through
 * adapt and exceptions through fromThrowable, each with successType and errorBodyConverter. The
 * other Call methods forward to the delegate, and clone wraps a clone of it.
 */
package app.net

import java.io.IOException
import java.lang.reflect.Type
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response

/**
 * A [Call] that never fails: every outcome of [delegate] is delivered as a successful Response
 * whose body is the matching [CallResult].
 */
internal class ResultBodyCall<S : Any, E : Any>(
    private val delegate: Call<S>,
    private val errorBodyConverter: Converter<ResponseBody, E>,
    private val successType: Type,
) : Call<CallResult<S, E>> {

    override fun enqueue(callback: Callback<CallResult<S, E>>) {
        delegate.enqueue(object : Callback<S> {
            // Retrofit also reports non-2xx responses here, so adapt receives both success and
            // HTTP error responses.
            override fun onResponse(call: Call<S>, response: Response<S>) {
                callback.onResponse(
                    this@ResultBodyCall,
                    Response.success(response.adapt(successType, errorBodyConverter))
                )
            }

            // Failures the delegate reports are wrapped as a CallResult too, so the caller's
            // onFailure is never called.
            override fun onFailure(call: Call<S>, t: Throwable) {
                callback.onResponse(
                    this@ResultBodyCall,
                    Response.success(t.fromThrowable<S, E>(successType, errorBodyConverter))
                )
            }
        })
    }

    override fun execute(): Response<CallResult<S, E>> {
        // Only IOException and RuntimeException are caught. Errors and other throwables still
        // propagate out of execute.
        val result: CallResult<S, E> = try {
            delegate.execute().adapt(successType, errorBodyConverter)
        } catch (e: IOException) {
            e.fromThrowable(successType, errorBodyConverter)
        } catch (e: RuntimeException) {
            e.fromThrowable(successType, errorBodyConverter)
        }
        return Response.success(result)
    }

    /**
     * A fresh delegate clone is needed because a Retrofit Call can run only once.
     */
    override fun clone(): Call<CallResult<S, E>> =
        ResultBodyCall(delegate.clone(), errorBodyConverter, successType)

    override fun isExecuted(): Boolean = delegate.isExecuted

    override fun cancel() = delegate.cancel()

    override fun isCanceled(): Boolean = delegate.isCanceled

    override fun request(): Request = delegate.request()

    override fun timeout(): Timeout = delegate.timeout()
}
