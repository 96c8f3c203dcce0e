/*
 * Checks CallResult.toFetchResult: an HTTP success alone is not enough, since the FlapResult
 * body's own success flag chooses between Success and Failure, and a transport exception becomes a
 * ConnectionError.
 */
package network

import app.net.CallResult
import com.flipboard.networking.flap.data.ErrorResponse
import com.flipboard.networking.flap.data.FlapResult
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FetchResultTest {
    /**
     * Builds a FlapResult with its success flag, code and message set; code defaults to 200 and
     * message to null.
     */
    private fun flap(success: Boolean, code: Int = 200, message: String? = null) = FlapResult().apply {
        isSuccess = success
        this.code = code
        errorMessage = message
    }

    @Test
    fun successfulBodyGivesSuccess() {
        val result = CallResult.Success<FlapResult, ErrorResponse>(flap(true), retrofit2.Response.success(null))
            .toFetchResult { true }
        assertEquals(FetchResult.Success(true), result)
    }

    @Test
    fun bodyWithoutSuccessGivesFailureWithItsCodeAndMessage() {
        val result = CallResult.Success<FlapResult, ErrorResponse>(flap(false, 404, "no such host"), retrofit2.Response.success(null))
            .toFetchResult { true }
        // Although the HTTP response succeeded, isSuccess false gives ServerError with the body's
        // own code 404 and its message.
        assertEquals(FetchResult.Failure(NetworkError.ServerError, 404, "no such host"), result)
    }

    @Test
    fun transportFailureGivesConnectionError() {
        val result = CallResult.NetworkError<FlapResult, ErrorResponse>(IOException("offline")).toFetchResult { true }
        assertTrue((result as FetchResult.Failure).error is NetworkError.ConnectionError)
    }
}
