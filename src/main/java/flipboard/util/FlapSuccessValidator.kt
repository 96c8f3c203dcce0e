package flipboard.util

import flipboard.model.FlapObjectResult
import io.reactivex.rxjava3.functions.Function

/**
 * Makes sure Flap returned success. An exception is thrown if not.
 */
internal object FlapSuccessValidator : Function<FlapObjectResult<String>, FlapObjectResult<String>> {

    /**
     * Passes the same result through unchanged on success, otherwise throws.
     */
    override fun apply(t: FlapObjectResult<String>): FlapObjectResult<String> {
        if (!t.success) {
            throw RuntimeException("Flap returned false")
        }

        return t
    }
}
