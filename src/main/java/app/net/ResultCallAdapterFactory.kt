/*
 * Picks a CallResult adapter based on a service method's declared return type, and asks Retrofit
 * for the converter that decodes error bodies.
 */
package app.net

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlinx.coroutines.Deferred
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

class ResultCallAdapterFactory: CallAdapter.Factory() {

    private fun getTypeArgumentPair(type: ParameterizedType): Pair<Type, Type> {
        val successBodyType = getParameterUpperBound(0, type)
        val errorBodyType = getParameterUpperBound(1, type)
        return Pair(successBodyType, errorBodyType)
    }

    override fun get(
        returnType: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *>? {
        if (returnType !is ParameterizedType) {
            return null
        }

        // For Deferred<CallResult<User, ApiError>> this is CallResult<User, ApiError>.
        // getParameterUpperBound resolves wildcards, such as those from Kotlin out-projections, to
        // their upper bound.
        val type = getParameterUpperBound(0, returnType)
        if (getRawType(type) != CallResult::class.java) {
            return null
        }

        if (type !is ParameterizedType) {
            return null
        }

        val (successBodyType, errorBodyType) = getTypeArgumentPair(type)
        // A null skipPast makes Retrofit use the first registered converter that can decode the
        // error body type.
        val errorBodyConverter = retrofit.nextResponseBodyConverter<Any>(null, errorBodyType, annotations)
        val s = getRawType(returnType)
        // Any other outer type returns null, so Retrofit goes on to try the next registered
        // factory.
        return when(s) {
            Deferred::class.java -> ResultCallAdapter<Any, Any>(successBodyType, errorBodyConverter)
            Call::class.java -> ResultBodyCallAdapter<Any, Any>(successBodyType, errorBodyConverter)
            else -> null
        }
    }
}
