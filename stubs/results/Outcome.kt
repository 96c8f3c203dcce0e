package results

/**
 * Stand-in for Sourcepoint CMP (not served here): the result of a consent-library call, a value or
 * the error that stopped it.
 */
sealed class Outcome<out T> {
    class Success<out T>(val value: T) : Outcome<T>()
    class Failure(val error: Throwable) : Outcome<Nothing>()
}
