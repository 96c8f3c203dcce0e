/*
 * An IllegalStateException subtype carrying only a message, so IllegalStateException handlers
 * catch it.
 */
package flipboard.service

class ServiceStateException(message: String) : IllegalStateException(message)
