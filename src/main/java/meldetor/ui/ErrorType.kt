/*
 * Failure kinds the instance selector state carries; NONE means no error.
 */
package meldetor.ui

enum class ErrorType {
    NONE,
    UNKNOWN,
    CONNECTION,
    NO_INSTANCE
}
