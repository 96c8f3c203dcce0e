package app.messaging

/**
 * Wrapper around a value.
 *
 * @param T value type.
 * @param value value of this holder
 */
class ValueHolder<T>(val value: T)
