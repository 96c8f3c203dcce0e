/*
 * Data class pairing a value with its index, with generated equality and copy.
 */
package app.collections

public data class IndexedValue<out T>(val index: kotlin.Int, val value: T)
