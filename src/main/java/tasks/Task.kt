package tasks

/**
 * The outcome of a consent service call: the value it produced, or the error it ended with.
 */
sealed class Task<out T> {
    class Success<out T>(val value: T) : Task<T>()
    class Failure(val error: Throwable) : Task<Nothing>()
}
